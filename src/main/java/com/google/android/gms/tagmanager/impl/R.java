package com.google.android.gms.tagmanager.impl;

public final class R {

    public static final class string {
        public static final int tagmanager_preview_dialog_button = 2131624142;
        public static final int tagmanager_preview_dialog_message = 2131624143;
        public static final int tagmanager_preview_dialog_title = 2131624144;
    }
}
