/*
 * Holds the fields of a payment query result, each private and reached through a matching getter
 * and setter. Fields start null, and no value is checked. ErrorCode, o_state and trade_type are
 * boxed Integers, so unboxing one to an int before it is set throws NullPointerException.
 * trade_price and trade_time are kept as strings and are not parsed.
 */
package dxtx.dj.pay.pay_util.bean;

public class RequestPayBean {
    private Integer ErrorCode;

    private String Message;

    private Integer o_state;

    private String trade_code;

    private String trade_no;

    private String trade_price;

    private String trade_time;

    private Integer trade_type;

    public Integer getErrorCode() {
        return ErrorCode;
    }

    public String getMessage() {
        return Message;
    }

    public Integer getO_state() {
        return o_state;
    }

    public String getTrade_code() {
        return trade_code;
    }

    public String getTrade_no() {
        return trade_no;
    }

    public String getTrade_price() {
        return trade_price;
    }

    public String getTrade_time() {
        return trade_time;
    }

    public Integer getTrade_type() {
        return trade_type;
    }

    /**
     * The parameter errorCode differs from the field ErrorCode only by case, so no this prefix is
     * needed; setMessage works the same way.
     */
    public void setErrorCode(Integer errorCode) {
        ErrorCode = errorCode;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public void setO_state(Integer o_state) {
        this.o_state = o_state;
    }

    public void setTrade_code(String trade_code) {
        this.trade_code = trade_code;
    }

    public void setTrade_no(String trade_no) {
        this.trade_no = trade_no;
    }

    public void setTrade_price(String trade_price) {
        this.trade_price = trade_price;
    }

    public void setTrade_time(String trade_time) {
        this.trade_time = trade_time;
    }

    public void setTrade_type(Integer trade_type) {
        this.trade_type = trade_type;
    }
}
