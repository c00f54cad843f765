package pay.callback;

import dxtx.dj.pay.pay_util.bean.ResultModel;

/**
 * Answer of an SDK task.
 */
public interface ResultCallback {
    void onSuccess(ResultModel resultModel);

    void onFailure(int code, String msg);
}
