/* Constants shared by the voucher template pages. */
package kd.fi.ai.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AiCommonConstant {
    /** The voucher fields that may also be changed when business vouchers are edited. */
    public static final Set<String> USE_BIZVOUCER_EDIT_SET =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("bizdate", "edescription", "ebizdate")));
}
