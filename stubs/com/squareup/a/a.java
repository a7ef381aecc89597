package com.squareup.a;

/**
 * Stand-in for an outside library object that the application keeps in a field and never uses
 * (README, "Stand-ins").
 */
public final class a {
    public static final a a = new a();

    private a() {
    }
}
