/* Values of the account-type class field ("accounttype") of account types (bd_accounttype). */
package kd.fi.bd.consts;

public class AccountType {
    /** Budget accounts, left out of account choices unless budget accounts are turned on. */
    public static final String BUDGET_ACCOUNT = "9";
}
