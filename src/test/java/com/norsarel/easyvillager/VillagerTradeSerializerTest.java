/*
 * Checks that deserialize throws IllegalArgumentException for text that is not Base64 and for
 * Base64 whose bytes are not valid trade data.
 */
package com.norsarel.easyvillager;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norsarel.easyvillager.villager.VillagerTradeSerializer;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class VillagerTradeSerializerTest {
    @Test
    void unreadableTextThrows() {
        VillagerTradeSerializer serializer = new VillagerTradeSerializer();
        assertThrows(IllegalArgumentException.class, () -> serializer.deserialize("not base64!"));
        assertThrows(IllegalArgumentException.class, () -> serializer.deserialize(Base64.getEncoder().encodeToString(new byte[] {0, 0, 0, 2, 0})));
    }
}
