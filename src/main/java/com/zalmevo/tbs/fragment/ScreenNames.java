/*
 * Holds display names for app screens in a static map from fragment class to name, filled once
 * when the class is first loaded. The separate string constants name screens that have no class
 * key here, and SCREEN_VOD is also used as the value for ReplayFragment.
 */
package com.zalmevo.tbs.fragment;

import java.util.HashMap;

public class ScreenNames {
    public final static String SCREEN_VOD = "VOD Screen";
    public final static String SCREEN_ON_AIR_TV = "OnAir TV Screen";
    public final static String SCREEN_ON_AIR_FM = "OnAir FM Screen";
    public final static String SCREEN_AOD = "AOD Screen";
    public final static String SCREEN_PODCAST = "PodCast Screen";

    /**
     * Keyed by the fragment's Class object, so a lookup needs the exact class, not a subclass. The
     * map is public and can still be changed after loading.
     */
    public static final HashMap<Class, String> REGISTERED_SCREEN = new HashMap<Class, String>();

    static {
        REGISTERED_SCREEN.put(AlarmProgramFragment.class, "Reservation Info Screen");
        REGISTERED_SCREEN.put(EditProfileFragment.class, "User Profile Screen");
        REGISTERED_SCREEN.put(FirstConsentsFragment.class, "Service Guide Screen");
        REGISTERED_SCREEN.put(LoginFragment.class, "Login Screen");
        REGISTERED_SCREEN.put(MyPodCastFragment.class, "My PodCast Screen");
        REGISTERED_SCREEN.put(RegisterFragment.class, "Register Screen");
        REGISTERED_SCREEN.put(PermissionRequestFragment.class, "Request Permission Guide Screen");
        REGISTERED_SCREEN.put(SettingsFragment.class, "Settings Screen");
        REGISTERED_SCREEN.put(TrafficFragment.class, "Traffic Info Screen");
        REGISTERED_SCREEN.put(ProgramScheduleFragment.class, "Program Schedule Screen");
        // Shares the SCREEN_VOD text instead of having a name of its own.
        REGISTERED_SCREEN.put(ReplayFragment.class, SCREEN_VOD);
    }
}
