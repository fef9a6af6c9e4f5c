/*
 * Gson, Retrofit's default converter, fills the private fields straight from the JSON keys of the
 * same names, so renaming a field breaks decoding. The class has getters only, and screens read it
 * once loaded and pass it on whole.
 */
package com.cyrozo.app.api2.model;

import java.io.Serializable;

/**
 * The profile as the server sends it. Serializable, so that it can travel as an Intent extra.
 */
public class User implements Serializable {

    private String status;
    private String name;
    private String phone;
    private String email;
    private String country;
    private String facebookUid;
    private boolean activated;
    /**
     * May be missing from the JSON and therefore null; ProfileActivityDetail checks for that
     * before use.
     */
    private Level currentLevel;
    private Level nextLevel;
    private int completedPercent;
    private int balanceActionIn;
    private int balancePartnerIn;
    private int balanceOut;

    /**
     * Also implements Serializable, otherwise serializing a User that holds levels would fail with
     * NotSerializableException.
     */
    public static class Level implements Serializable {

        /**
         * Constants.USER_AVATARS_BY_LEVEL is indexed by this number and holds four entries, 0 to
         * 3.
         */
        private int levelNumber;
        private String name;
        private int installCount;
        /**
         * ProfileActivityDetail shows this only for the next level, and installCount and
         * bonusPercent only for the current one.
         */
        private int installLeftCount;
        private int bonusPercent;

        public int getLevelNumber() {
            return levelNumber;
        }

        public String getName() {
            return name;
        }

        public int getInstallCount() {
            return installCount;
        }

        public int getInstallLeftCount() {
            return installLeftCount;
        }

        public int getBonusPercent() {
            return bonusPercent;
        }
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getCountry() {
        return country;
    }

    public String getFacebookUid() {
        return facebookUid;
    }

    public boolean isActivated() {
        return activated;
    }

    public Level getCurrentLevel() {
        return currentLevel;
    }

    public Level getNextLevel() {
        return nextLevel;
    }

    public int getCompletedPercent() {
        return completedPercent;
    }

    public int getBalanceActionIn() {
        return balanceActionIn;
    }

    public int getBalancePartnerIn() {
        return balancePartnerIn;
    }

    public int getBalanceOut() {
        return balanceOut;
    }
}
