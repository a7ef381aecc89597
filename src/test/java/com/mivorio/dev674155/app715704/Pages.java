/*
 * Lists the audio page names that the parameterized page tests run over. parameters wraps each
 * name as one constructor argument, optionally keeping only the names given in the "pages" system
 * property.
 */
package com.mivorio.dev674155.app715704;

import java.util.Arrays;
import java.util.Collection;

/** The audio pages in the build: every page job test runs once per entry. */
final class Pages {
    /**
     * Each name is also the simple name of its activity class and the prefix of its resources.
     * HomeTest opens the first name.
     */
    static final String[] ALL = {
            "Audio233690",
            "Audio233693",
            "Audio233694",
            "Audio233762",
            "Audio233765",
            "Audio233766",
            "Audio233769",
            "Audio233772",
            "Audio233773",
            "Audio233775",
            "Audio233777",
            "Audio233779",
            "Audio233780",
            "Audio233784",
            "Audio233785",
            "Audio233787",
            "Audio233791",
            "Audio233792",
            "Audio233793",
            "Audio233795",
            "Audio233796",
            "Audio233797",
            "Audio233801",
            "Audio233802",
            "Audio233806",
            "Audio233818",
            "Audio233819",
            "Audio233820",
            "Audio233826",
            "Audio233827",
            "Audio233828",
            "Audio233837",
            "Audio233838",
            "Audio233839",
            "Audio233841",
            "Audio233842",
            "Audio233805",
            "Audio233808",
            "Audio233811",
            "Audio233812",
            "Audio233814",
            "Audio233846",
            "Audio233848",
            "Audio233852",
            "Audio233850",
            "Audio233851",
            "Audio233855",
            "Audio233843",
            "Audio233844",
            "Audio233845",
            "Audio233847",
            "Audio233849",
    };

    /** Each page once; -Dpages=Audio233690,... runs only those while working on them. */
    static Collection<Object[]> parameters() {
        // An unset property gives the empty string, which keeps every name.
        String only = System.getProperty("pages", "");
        // The property is split on commas with no trimming, so "-Dpages=Audio233690,Audio233693"
        // keeps those two names. A name with spaces around it, or one not in ALL, matches nothing.
        return Arrays.stream(ALL).filter(name -> only.isEmpty() || Arrays.asList(only.split(",")).contains(name))
                .map(name -> new Object[]{name}).toList();
    }
}
