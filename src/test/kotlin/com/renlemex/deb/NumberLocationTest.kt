package com.renlemex.deb

import android.content.ContextWrapper
import android.content.res.AssetManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class NumberLocationTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Replaces the loaded database, as if phone.dat held these bytes. */
    private fun database(bytes: ByteArray?) {
        NumberLocation::class.java.getDeclaredField("database").apply { isAccessible = true }.set(NumberLocation, bytes)
        (NumberLocation::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(NumberLocation) as MutableMap<*, *>).clear()
    }

    /** One record body and one index record for the prefix, with the index offset given. */
    private fun data(prefix: Int, body: String, bodyOffset: Int = 8, indexOffset: Int? = null): ByteArray {
        val text = body.toByteArray()
        return ByteBuffer.allocate(8 + text.size + 9).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0).putInt(indexOffset ?: (8 + text.size)).put(text).putInt(prefix).putInt(bodyOffset).put(1).array()
    }

    @After fun unload() = database(null)

    @Test fun findsPlaceAndCarrierOfAStoredPrefix() {
        val place = NumberLocation.find(app, "+86 139-1234-5678")!!
        assertEquals(NumberLocation.Location("江苏", "南京", 1), place)
        assertEquals(place, NumberLocation.find(app, "13912345678"))
        assertEquals("江苏南京 · China Mobile", place.display("en"))
        assertEquals("北京 · 移动", NumberLocation.find(app, "13800130000")!!.display("zh"))
        assertNull(NumberLocation.find(app, "13999999999"))
        assertNull(NumberLocation.find(app, "139123"))
    }

    @Test fun boundsOfHeaderAndRecordsAreChecked() {
        database(data(1391234, "江苏|南京\u0000"))
        assertEquals("南京", NumberLocation.find(app, "13912345678")!!.city)
        database(ByteArray(5))
        assertNull(NumberLocation.find(app, "13912345678"))
        database(data(1391234, "江苏|南京\u0000", indexOffset = 4))
        assertNull(NumberLocation.find(app, "13912345678"))
        database(data(1391234, "江苏|南京\u0000", bodyOffset = 4))
        assertNull(NumberLocation.find(app, "13912345678"))
        database(data(1391234, "江苏|南京"))
        assertNull(NumberLocation.find(app, "13912345678"))
        database(data(1391234, "江苏南京\u0000"))
        assertNull(NumberLocation.find(app, "13912345678"))
    }

    @Test fun missingAssetGivesNoLocation() {
        val empty = AssetManager::class.java.getDeclaredConstructor().newInstance()
        val noAssets = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getAssets() = empty
        }
        assertNull(NumberLocation.find(noAssets, "13912345678"))
    }
}
