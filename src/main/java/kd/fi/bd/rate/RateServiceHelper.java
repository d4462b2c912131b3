/*
 * Exchange rate settings: the quotation of a currency pair is indirect when the setting
 * "fi.bd.rate.indirect" lists the pair as "<currency>:<local currency>" (comma separated), and
 * direct otherwise.
 */
package kd.fi.bd.rate;

import java.util.Arrays;
import java.util.Date;

import kd.bos.util.ConfigurationUtil;

public class RateServiceHelper {
    private RateServiceHelper() {
    }

    public static RateType getRateType(long currencyId, long localCurrencyId, Date date) {
        String indirect = ConfigurationUtil.getString("fi.bd.rate.indirect");
        return indirect != null && Arrays.asList(indirect.split(",")).contains(currencyId + ":" + localCurrencyId)
                ? RateType.INDIRECT_RATE : RateType.DIRECT_RATE;
    }
}
