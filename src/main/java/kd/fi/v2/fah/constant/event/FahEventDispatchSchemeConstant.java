/*
 * Keys of the event dispatch scheme form. The form has ten numbered zone slots; each array holds
 * the keys of one kind of control or field for slots 1 to 10, so slot n uses index n - 1.
 */
package kd.fi.v2.fah.constant.event;

public class FahEventDispatchSchemeConstant {
    /** The rule grids, one per zone. */
    public static final String[] KEY_ENTRY_ENTITY_S = keys("entryentity");
    /** The zone (source entry) each slot is bound to. */
    public static final String[] KEY_BILL_AREA_S = keys("billarea");
    /** The title labels of the zones. */
    public static final String[] KEY_BILL_AREA_AP_S = keys("billareaap");
    /** The condition field cells that open the condition field dialog. */
    public static final String[] KEY_CONDITION_FLD_S = keys("conditionfld");
    /** The zones' settings (DispatchZoneInfo) as JSON. */
    public static final String[] KEY_CONDITION_FLD_VAL_S = keys("conditionfldval");
    /** The event rule cells of the rule grids. */
    public static final String[] KEY_EVENT_SCHEME_SET_S = keys("event_scheme_set");
    /** How each zone is set: "1" by condition fields, "2" by a condition setting. */
    public static final String[] KEY_VALUE_SETTING_TYPE_S = keys("valuesetting_type");
    /** The condition setting chosen for each zone. */
    public static final String[] KEY_VALUE_SETTING_ID_S = keys("valsettingid");
    /** The grids that list a condition setting's branches. */
    public static final String[] KEY_ENTITY_CONDITION_S = keys("entryentity_condition");
    /** The node column of those grids. */
    public static final String[] KEY_NODE_S = keys("node");
    /** The branch description column of those grids. */
    public static final String[] KEY_RULEINFO_S = keys("ruleinfo");
    /** The grids of duplicate condition groups. */
    public static final String[] KEY_DUP_ENTRY_S = keys("dupentry");
    /** The serial numbers column of those grids. */
    public static final String[] KEY_SERIAL_NUMS_S = keys("serialnums");
    /** The containers that hold a zone's grids. */
    public static final String[] KEY_SPLIT_CONTAINER_AP_S = keys("splitcontainerap");
    /** The duplicate panels of those containers. */
    public static final String[] KEY_SPLIT_PANEL_AP_S = keys("splitpanelap");
    /** The duplicate tabs. */
    public static final String[] KEY_TAB_AP_S = keys("tabap");
    /** The add-row and delete-row buttons of the rule grids. */
    public static final String[] BTN_ADD_ROW_S = keys("btn_addrow");
    public static final String[] BTN_DELETE_ROW_S = keys("btn_deleterow");
    /** The buttons of a zone set by a condition setting: remove, edit, reference or copy, new. */
    public static final String[] BTN_DEL_REF_S = keys("btn_del_ref");
    public static final String[] BTN_EDIT_S = keys("btn_edit");
    public static final String[] BTN_REFORCOPY_S = keys("btn_reforcopy");
    public static final String[] BTN_NEW_S = keys("btn_new");
    /** The rule table columns that hold the values of a zone's condition fields. */
    public static final String[] CUST_CONDITION_DB_FIELDS = {"fkey1", "fkey2", "fkey3", "fkey4", "fkey5"};

    private static String[] keys(String prefix) {
        String[] keys = new String[10];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = prefix + (i + 1);
        }
        return keys;
    }

    private FahEventDispatchSchemeConstant() {
    }
}
