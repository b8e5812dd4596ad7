package com.ixrevia.hibackup.data;

import com.ixrevia.hibackup.utils.ToolUtils;

/**
 * Data holder for a feedback report, wrapping one PhoneInfo that carries the phone name, UUID,
 * system version and app version strings, each set through plain setters.
 */
public class HSFeedBackBean {
    private PhoneInfo phoneInfo;

    public void setPhoneInfo(PhoneInfo phoneInfo) {
        this.phoneInfo = phoneInfo;
    }

    public PhoneInfo getPhoneInfo() {
        return phoneInfo;
    }

    public static class PhoneInfo {

        private String phoneName;
        private String UUID;
        private String SystemVerion;
        /**
         * Defaults to the app version joined directly to the channel string. It is evaluated each
         * time a PhoneInfo is constructed, and setAppVersion overrides it.
         */
        private String AppVersion = ToolUtils.getAppVersion() + ToolUtils.getChannel();

        public void setUUID(String UUID) {
            this.UUID = UUID;
        }

        public String getUUID() {
            return this.UUID;
        }

        public void setSystemVerion(String SystemVerion) {
            this.SystemVerion = SystemVerion;
        }

        public String getSystemVerion() {
            return this.SystemVerion;
        }

        public void setPhoneName(String phoneName) {
            this.phoneName = phoneName;
        }

        public String getPhoneName() {
            return this.phoneName;
        }

        public void setAppVersion(String AppVersion) {
            this.AppVersion = AppVersion;
        }

        public String getAppVersion() {
            return this.AppVersion;
        }
    }
}
