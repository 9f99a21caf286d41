package com.brilavan.core.kinetic.config;

import com.brilavan.core.kinetic.api.CoreManager;

public class ConfigVigame {
    private static final ConfigVigame INSTANCE = new ConfigVigame();

    public static ConfigVigame getInstance() {
        return INSTANCE;
    }

    // The class of the game's activity, to bring the game back to the front
    public String getGameOpenActivity() {
        return CoreManager.getInstance().getActivity().getClass().getName();
    }
}
