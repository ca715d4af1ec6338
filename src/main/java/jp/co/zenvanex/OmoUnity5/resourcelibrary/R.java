package jp.co.zenvanex.OmoUnity5.resourcelibrary;

public final class R {
    private R() {}

    public static final class drawable {
        public static int notification_icon = 2131165342;

        private drawable() {}
    }

    public static final class xml {
        public static int filepaths = 2131820547;

        private xml() {}
    }
}
