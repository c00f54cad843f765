package dxtx.dj.pay.pay_util.enums;

/**
 * Errors the SDK's tasks report themselves: a task of the same kind still running, no network,
 * no answer.
 */
public enum LocalError {
    EXECUTING(-2, LanguageHint.CHINA.Later_On.getErrorMsg()),
    NETERROR(-3, LanguageHint.CHINA.Network_Barrier.getErrorMsg()),
    NULL(-4, LanguageHint.CHINA.Fruit_Null.getErrorMsg());

    private int code;
    private String msg;

    LocalError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int value() {
        return code;
    }

    public String parse() {
        return msg;
    }
}
