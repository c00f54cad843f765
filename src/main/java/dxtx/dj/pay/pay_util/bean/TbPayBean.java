/*
 * Wraps one nested XmlBean in the field xml, so a reply's fields sit one level down inside it;
 * getXml returns null until setXml is called.
 */
package dxtx.dj.pay.pay_util.bean;

public class TbPayBean {
    private XmlBean xml;

    public XmlBean getXml() {
        return this.xml;
    }

    public void setXml(XmlBean xml) {
        this.xml = xml;
    }

    /**
     * All fields are private, and only five string fields have getters in this class. The numeric
     * fields and the rest have neither a getter nor a setter here, so code outside this class
     * cannot read them through the bean.
     */
    public static class XmlBean {
        private String attach;
        private String bank_type;
        private int cash_fee;
        private String err_code_des;
        private String fee_type;
        private int mch_id;
        private double out_trade_no;
        private String result_code;
        private String return_code;
        private String return_msg;
        private String sign;
        private double third_trans_id;
        private long time_end;
        private int total_fee;
        private String trade_state;
        private String trade_type;
        private double transaction_id;

        public String getErr_code_des() {
            return this.err_code_des;
        }

        public String getResult_code() {
            return this.result_code;
        }

        public String getReturn_code() {
            return this.return_code;
        }

        public String getReturn_msg() {
            return this.return_msg;
        }

        public String getTrade_state() {
            return this.trade_state;
        }
    }
}
