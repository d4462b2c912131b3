/*
 * The formula input helper of the voucher template dialogs: inserting text at the expression
 * field's cursor, removing the last token and moving the cursor, as FahFormulaEditHelper does.
 */
package kd.fi.ai.formplugin.botp;

import kd.fi.v2.fah.formplugin.utils.FahFormulaEditHelper;

public class FormulaEditHelper extends FahFormulaEditHelper {
}
