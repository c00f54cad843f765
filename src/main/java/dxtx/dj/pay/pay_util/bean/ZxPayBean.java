package dxtx.dj.pay.pay_util.bean;

/**
 * Heemoney result query reply, converted from its XML; getRoot returns null when the reply has no
 * root element.
 */
public class ZxPayBean {
    private RootBean root;

    public RootBean getRoot() {
        return this.root;
    }

    public static class RootBean {
        private String ret_code;
        private String result;

        public String getRet_code() {
            return this.ret_code;
        }

        public String getResult() {
            return this.result;
        }
    }
}
