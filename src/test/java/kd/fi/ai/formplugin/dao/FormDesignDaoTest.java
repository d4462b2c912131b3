/*
 * Calls FormDesignDao.getFormOperMap directly for one form and checks the map of toolbar item keys
 * to names, nested items included, in the request language.
 */
package kd.fi.ai.formplugin.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FormDesignDaoTest {
    private static String operMap(String lang) {
        Runner.Result r = Runner.run("{'context': {'lang': '" + lang + "'}, 'open': {'call':"
                + " 'kd.fi.ai.formplugin.dao.FormDesignDao.getFormOperMap', 'args': ['ai_accountmaptype']}}");
        // The call's result is on the second line of the host output.
        return r.output.split("\n")[1];
    }

    @Test
    void nestedToolbarItemsGiveTheKeyToNameMapInTheRequestLanguage() {
        assertEquals("result: {\"marknormal\":\"标记正常\",\"new\":\"新增\",\"refresh\":\"刷新\"}", operMap("zh_CN"));
        // The Chinese map has no export entry while the English one does, so the entries differ
        // between languages.
        assertEquals("result: {\"export\":\"Export\",\"marknormal\":\"Mark normal\",\"new\":\"New\",\"refresh\":\"Refresh\"}",
                operMap("en_US"));
    }
}
