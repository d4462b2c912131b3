/*
 * The clickable keys of the universal rule form, split by what a click needs: tree and purpose
 * buttons need no grid row, header fields read the event rule's source entry, and line fields
 * read the entry of the current row's amount.
 */
package kd.fi.v2.fah.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FahAcctRuleUniversalConstant {
    public static final Set<String> CLICK_WITHOUT_ENTRY_KEY = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "btn_add", "btn_edit", "btn_add_acct", "btn_copy_acct", "btn_del_acct", "labelap_create_disp")));

    public static final Set<String> CLICK_WITH_PUBLIC_ENTRY_KEY = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "vouchertype", "fcreator", "attachment", "referenceinformation", "orgmapping", "extendfield", "entry_amount")));

    public static final Set<String> CLICK_WITH_AMT_ENTRY_KEY = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "entry_currency", "entry_amount1", "entry_currency1", "entry_amount2", "entry_currency2", "entry_amount3",
            "entry_currency3", "entry_amount4", "entry_currency4", "amount_base", "relation", "entry_condition", "account",
            "assgrp", "summary", "cashflowitem", "cashflowmainitem", "cashflowsupitem", "cashflowitemassgrp", "ebizdate",
            "otherfield", "quantity", "measurement", "unitprice", "biznumber", "expiredate", "lineextendfield", "comassist")));

    private FahAcctRuleUniversalConstant() {
    }
}
