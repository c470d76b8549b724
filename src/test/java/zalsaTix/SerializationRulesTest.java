/*
 * Checks how OPEntity turns beans and map rows into stored values and back. One test round-trips a
 * bean with dates, decimals, UUIDs, nulls, byte arrays and an ignored field. The other stores a
 * map row in the Member table and reads it back both as a map and as a Member.
 */
package zalsaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import zalsaTix.LocalServer.BoxColumnIgnore;
import zalsaTix.LocalServer.BoxLength;
import zalsaTix.LocalServer.Database;
import zalsaTix.LocalServer.OPEntity;

/** How beans and map rows are written and read back. */
class SerializationRulesTest extends JobTestBase {

    public static class Item {
        public long id;
        @BoxLength(8)
        public String label;
        public Date when;
        public BigDecimal price;
        public UUID uid;
        public Integer missing;
        public byte[] blob;
        @BoxColumnIgnore
        public String scratch;
    }

    @Test
    void beanFieldsRoundTripAndIgnoredFieldsAreLeftOut() {
        Item item = new Item();
        item.id = 4;
        item.label = "box";
        item.when = new Date(1000);
        item.price = new BigDecimal("12.50");
        item.uid = UUID.randomUUID();
        item.blob = new byte[] { 1, 2, 3 };
        item.scratch = "not stored";
        // To converts the bean, and select(Item.class) rebuilds a new instance from it.
        OPEntity e = OPEntity.To(item);
        Item back = e.select(Item.class);
        assertEquals("box", back.label);
        assertEquals(item.when, back.when);
        assertEquals(item.price, back.price);
        assertEquals(item.uid, back.uid);
        // A null boxed field stays null rather than turning into a default.
        assertNull(back.missing);
        assertArrayEquals(item.blob, back.blob);
        assertNull(back.scratch);
        // The ignored field is left out of the map form entirely, not stored as null.
        assertFalse(e.select().containsKey("scratch"));
    }

    @Test
    void mapRowsKeepTheirOwnKeysAndNulls() {
        Database db = open();
        HashMap<String, Object> row = new HashMap<>();
        row.put("id", 1L);
        row.put("name", "Ann");
        row.put("extra", null);
        row.put("tags", new Object[] { "a", 2 });
        db.get().insert("Member", row);
        HashMap<?, ?> back = db.get().bind("Member", 1L).select(HashMap.class);
        assertEquals("Ann", back.get("name"));
        // Keys the schema lacks, even those with null values, come back as written.
        assertTrue(back.containsKey("extra"));
        assertNull(back.get("extra"));
        assertArrayEquals(new Object[] { "a", 2 }, (Object[]) back.get("tags"));
        // age was never put, so the map has no such key, while reading the same row as a Member
        // leaves age at 0.
        assertFalse(back.containsKey("age"));
        Member m = db.get().bind("Member", 1L).select(Member.class);
        assertEquals(0, m.age);
        // a stored class whose name does not resolve is an error, not some other class
        Runnable lambda = () -> { };
        row.put("kind", lambda.getClass());
        OPEntity e = OPEntity.To(row);
        assertThrows(RuntimeException.class, () -> e.select(HashMap.class));
    }
}
