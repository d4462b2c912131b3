package kd.fi.vla.formplugin;

/** A ledger model over two dimensions (customer key, project) with published rules and five ledger rows in two periods. */
public final class VlaData {
    /** The script's "data" and "sql" parts. */
    public static final String DATA_AND_SQL = "\"data\": " + "{\"fah_ck_basedatasystem\":[{\"id\":1,\"number\":\"UJ01\",\"name\":\"大宽表体系\",\"dbtype\":\"h2\",\"dbroute\":\"f"
            + "ah_ck\"}],\"bos_org\":[{\"id\":100,\"number\":\"O100\",\"name\":\"华东公司\"}],\"bos_entityobject\":[{\"id\":\"bd_"
            + "customer\",\"number\":\"bd_customer\",\"name\":\"客户\"}],\"bd_customer\":[{\"id\":301,\"number\":\"C01\",\"name"
            + "\":\"甲客户\"},{\"id\":302,\"number\":\"C02\",\"name\":\"乙客户\"}],\"bos_assistantdatagroup\":[{\"id\":31,\"number\""
            + ":\"G01\",\"name\":\"项目\"}],\"bos_assistantdata_detail\":[{\"id\":321,\"number\":\"P1\",\"name\":\"项目一\",\"grou"
            + "p\":31},{\"id\":322,\"number\":\"P2\",\"name\":\"项目二\",\"group\":31}],\"fah_ck_fulldimdata\":[{\"id\":401,\"sr"
            + "cdimnumber\":\"customer\",\"srcdimname\":\"客户\",\"dimdatatype\":\"7\",\"refbaseprop\":\"bd_customer\",\"ujcolu"
            + "mn\":\"fcustomer\",\"srcdimtype\":\"1\",\"srcdimid\":501,\"dimgroup\":\"flex\"},{\"id\":402,\"srcdimnumber\":\""
            + "project\",\"srcdimname\":\"项目\",\"dimdatatype\":\"8\",\"refassitprop\":31,\"ujcolumn\":\"fproject\",\"srcdimty"
            + "pe\":\"2\",\"srcdimid\":502,\"dimgroup\":\"biz\"},{\"id\":404,\"srcdimnumber\":\"debit\",\"srcdimname\":\"借方金额"
            + "\",\"dimdatatype\":\"3\"},{\"id\":405,\"srcdimnumber\":\"credit\",\"srcdimname\":\"贷方金额\",\"dimdatatype\":\"3\""
            + "}],\"fah_vla_struc\":[{\"id\":21,\"number\":\"S01\",\"name\":\"应收结构\",\"schema\":1,\"versionnum\":2,\"entryent"
            + "ity\":[{\"id\":211,\"number\":\"fcustomer\",\"name\":\"客户\",\"fieldsrctype\":\"1\",\"refsrcfield\":401,\"datat"
            + "ype\":\"7\"},{\"id\":212,\"number\":\"fproject\",\"name\":\"项目\",\"fieldsrctype\":\"1\",\"refsrcfield\":402,\""
            + "datatype\":\"8\"},{\"id\":213,\"number\":\"fdebit\",\"name\":\"借方金额\",\"fieldsrctype\":\"2\",\"refsrcfield\":4"
            + "04,\"datatype\":\"3\"},{\"id\":214,\"number\":\"fcredit\",\"name\":\"贷方金额\",\"fieldsrctype\":\"2\",\"refsrcfie"
            + "ld\":405,\"datatype\":\"3\"}]}],\"fah_vla_calrule\":[{\"id\":601,\"number\":\"R01\",\"name\":\"余额\",\"struc\":"
            + "21,\"expression\":\"{\\\"expression\\\":\\\"fdebit - fcredit\\\",\\\"description\\\":{}}\"},{\"id\":602,\"numb"
            + "er\":\"R02\",\"name\":\"借方\",\"struc\":21,\"expression\":\"{\\\"expression\\\":\\\"fdebit\\\",\\\"description\\\""
            + ":{}}\"},{\"id\":603,\"number\":\"R03\",\"name\":\"贷方\",\"struc\":21,\"expression\":\"{\\\"expression\\\":\\\"f"
            + "credit\\\",\\\"description\\\":{}}\"}],\"fah_vla_model\":[{\"id\":61,\"number\":\"AR01\",\"name\":\"应收分户账\",\""
            + "refstructure\":21,\"schemeid\":1,\"regcktable\":\"t_fvla_ar01\",\"lastreleasestatus\":\"4\",\"activeversion\":"
            + "1,\"pkfields\":[401]}],\"fah_vladim_sequence\":[{\"id\":62,\"number\":\"SEQ1\",\"vlamodel\":61}],\"bos_entity\""
            + ":[{\"id\":\"bd_customer\",\"fname\":\"客户\"}]}"
            + ", \"sql\": " + "[\"create table t_fvla_ar01 (fid bigint, fdeleted_flag_ck varchar(1), fbookeddate timestamp, fcustomer bigint,"
            + " fproject bigint, fdebit decimal(23,10), fcredit decimal(23,10))\",\"insert into t_fvla_ar01 values (701, '0',"
            + " '2024-01-10', 301, 321, 100, 0), (702, '0', '2024-02-05', 301, 322, 0, 30), (703, '0', '2024-02-20', 302, 321"
            + ", 80, 0), (704, '0', '2024-03-01', 301, 321, 50, 0), (705, '1', '2024-02-01', 302, 321, 999, 0)\",\"insert int"
            + "o t_fah_vla_model_rule (fentryid, fid, fruletype, fseq, frefsrcfieldid, ftransdirection, frefcalcruleid, fbanl"
            + "ancename) values (801, 61, '2', 1, 0, 'B', 601, '余额'), (802, 61, '1', 1, 213, 'L', 602, ''), (803, 61, '1', 2,"
            + " 214, 'R', 603, '')\"]";

    private VlaData() {
    }
}
