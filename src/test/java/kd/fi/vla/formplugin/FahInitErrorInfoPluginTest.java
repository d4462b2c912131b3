/*
 * Opens the fah_initsyncerrorinfo form with two ledger models as fixture data and checks what it
 * shows from its two custom parameters. A sync text plus a JSON map from model id to message
 * should show both areas, with one grid row per map entry. A blank text and no map should hide
 * both.
 */
package kd.fi.vla.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahInitErrorInfoPluginTest {
    /**
     * Ids 11 and 12 are the keys of the message map, so each grid row can point to its model as
     * #11 or #12.
     */
    private static final String DATA = "'data': {'fah_vla_model': [{'id': 11, 'number': 'AR01'}, {'id': 12, 'number': 'AP01'}]}";

    @Test
    void showsTheSyncTextAndOneRowPerModelMessage() {
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_initsyncerrorinfo', 'params': {"
                + "'inituj_syncexceptioninfo': 'timeout', 'vlamodel_syncexceptioninfo': '{\"11\":\"no table\",\"12\":\"bad rule\"}'}}}");
        assertEquals(Arrays.asList("setVisible: true ujerrormessage", "setVisible: true vlaerror"), r.actions);
        assertTrue(r.model.contains("ujerrormessage=timeout, vlaerror=[vlaerror{id=0, seq=1, errorvlamodel=#11, vlamodelerrormessage=no table},"
                + " vlaerror{id=0, seq=2, errorvlamodel=#12, vlamodelerrormessage=bad rule}]"), r.model);
    }

    @Test
    void hidesBothAreasWhenNothingFailed() {
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_initsyncerrorinfo', 'params': {'inituj_syncexceptioninfo': ' '}}}");
        assertEquals(Arrays.asList("setVisible: false ujerrormessage", "setVisible: false vlaerror"), r.actions);
        assertTrue(!r.model.contains("vlaerror="), r.model);
    }
}
