/*
 * Holds the build mode. Any value other than RELEASE enables the tasks' debug logging and the
 * debug network checks.
 */
package pay.util;

import dxtx.dj.pay.pay_util.enums.SdkMode;

public interface SdkConfig {

	SdkMode mode = SdkMode.DEV;

}
