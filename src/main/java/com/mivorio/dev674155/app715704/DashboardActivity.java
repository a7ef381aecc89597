package com.mivorio.dev674155.app715704;

/**
 * Base of the lists of pages: a dashboard is the root, so no list holds it.
 */
public abstract class DashboardActivity extends MivorioActivity {

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
