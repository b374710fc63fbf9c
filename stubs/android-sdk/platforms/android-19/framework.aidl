// Stand-in Android SDK folder (stubs/android-sdk): the platform's AIDL declarations (none here).
