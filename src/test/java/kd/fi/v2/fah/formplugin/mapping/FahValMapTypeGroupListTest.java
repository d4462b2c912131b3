/*
 * Opens the mapping group list with one group at each of three levels and checks that the
 * level-one group is left out. The level-two and level-three groups appear with their parent
 * references and issystem defaulting to false.
 */
package kd.fi.v2.fah.formplugin.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahValMapTypeGroupListTest {
    @Test
    void firstLevelGroupsAreNotListed() {
        Runner.Result r = Runner.run("{'data': {'fah_valmap_type_group': [{'id': 1001, 'number': 'G1', 'name': 'Purposes', 'level': 1},"
                + " {'id': 2001, 'number': 'G21', 'name': 'Company map', 'parent': 1001, 'level': 2},"
                + " {'id': 3001, 'number': 'G31', 'name': 'Deep', 'parent': 2001, 'level': 3}]},"
                + " 'open': {'list': 'fah_valmap_type_group'}}");
        assertEquals(Arrays.asList("fah_valmap_type_group{id=2001, number=G21, name=Company map, parent=#1001, level=2, issystem=false}",
                "fah_valmap_type_group{id=3001, number=G31, name=Deep, parent=#2001, level=3, issystem=false}"), r.rows);
    }
}
