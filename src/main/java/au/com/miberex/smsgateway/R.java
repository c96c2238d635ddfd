package au.com.miberex.smsgateway;

public final class R {
    private R() {}
    public static final class drawable { public static int ic_sms_gateway = 0x7f010000; private drawable(){} }
    public static final class style { public static int GatewayTheme = 0x7f020000; private style(){} }
}
