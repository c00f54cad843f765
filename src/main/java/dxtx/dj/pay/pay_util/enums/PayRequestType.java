/*
 * Names the pay request routes by integer code, from 0 for NullPay to 4 for OA. valuePaytype turns
 * a raw integer into the code of the matching constant.
 */
package dxtx.dj.pay.pay_util.enums;

public enum PayRequestType {
    NullPay(0),
    PFALPay(1),
    ZXWXPay(2),
    TUBEI(3),
    OA(4);
    private int paytype;

    PayRequestType(int paytype) {
        this.paytype = paytype;
    }

    /**
     * Codes 1 to 4 map to the constant holding that same code, and anything else falls to NullPay.
     * For example, 3 gives TUBEI's 3 and 7 gives 0. The result follows the stored fields, so a
     * setPaytype call changes what is returned.
     */
    public static int valuePaytype(int type) {
        int result = 0;
        switch (type) {
            case 4:
                result = OA.getPaytype();
                break;
            case 2:
                result = ZXWXPay.getPaytype();
                break;
            case 3:
                result = TUBEI.getPaytype();
                break;
            case 1:
                result = PFALPay.getPaytype();
                break;
            default:
                result = NullPay.getPaytype();
                break;
        }
        return result;
    }

    public int getPaytype() {
        return paytype;
    }

    public void setPaytype(int paytype) {
        this.paytype = paytype;
    }
}
