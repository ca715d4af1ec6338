package jp.co.valdanix.notification;

// aaptで生成されるリソースIDを固定値で記述している
public final class R {
		private R() {}

	    public static final class string {
	        private string() {}

	        public static int app_name = 0x7f0e0023;
	    }
}
