/*
 * Maps a level number to its avatar drawable; numbers outside 0 to 3 have no entry.
 */
package com.cyrozo.app.util;

import com.cyrozo.app.R;

public class Constants {

    /**
     * Indexed by the level number.
     */
    public static final int[] USER_AVATARS_BY_LEVEL = {
            R.drawable.avatar_level_0,
            R.drawable.avatar_level_1,
            R.drawable.avatar_level_2,
            R.drawable.avatar_level_3
    };
}
