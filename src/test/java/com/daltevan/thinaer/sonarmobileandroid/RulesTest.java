/*
 * Tests single app rules without screens: the device database, server date parsing, sorting of
 * search results, and login parsing into preferences. Each test calls the app's classes directly
 * and checks the values they return or store.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daltevan.thinaer.sonarmobileandroid.common.CommonMethod;
import com.daltevan.thinaer.sonarmobileandroid.common.ResponseParser;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;
import com.daltevan.thinaer.sonarmobileandroid.database.BLEDBManager;
import com.daltevan.thinaer.sonarmobileandroid.models.BleDbDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void databaseUpsertsByMacAndFiltersByNameOrMac() {
        BLEDBManager db = SonarApplication.getInstance().getDbManager();
        db.insert("Tag A7", "AA:BB:CC:00:00:A7", "1", -70, "", "", 0, "0");
        // The same MAC is inserted again, which updates the existing row.
        db.insert("Tag A7", "AA:BB:CC:00:00:A7", "2", -50, "", "", 0, "0");
        db.insert("Beacon 12", "AA:BB:CC:00:00:12", "3", -80, "Dock 1", "", 1, "p1");
        // Three inserts with two distinct MACs give 2 insertions and 1 update.
        assertEquals(2, SonarApplication.getInstance().getInsertions());
        assertEquals(1, SonarApplication.getInstance().getUpdations());

        ArrayList<BleDbDevice> desc = db.getBLEDeviceDescList();
        // The updated row carries the second insert's RSSI and timestamp.
        assertEquals(-50, desc.get(0).getRssi());
        assertEquals("2", desc.get(0).getTimestamp());
        assertEquals("p1", desc.get(1).getId());
        assertEquals("Dock 1", desc.get(1).getLocation());
        assertEquals("Beacon 12", db.getBLEDeviceAscList().get(0).getDeviceName());
        // "a7" matches "Tag A7" despite the case difference. "00:12" matches a MAC alone, and
        // "AA:BB" matches both MACs.
        assertEquals(1, db.getBLEDeviceFilteredDesc("a7").size());
        assertEquals(1, db.getBLEDeviceFilteredAsc("00:12").size());
        assertEquals(2, db.getBLEDeviceFilteredAsc("AA:BB").size());

        db.deleteDevice("AA:BB:CC:00:00:A7");
        assertFalse(db.checkDeviceExist("AA:BB:CC:00:00:A7"));
        assertTrue(db.checkDeviceExist("AA:BB:CC:00:00:12"));
    }

    @Test
    public void serverDatesAreReadWithAndWithoutMilliseconds() {
        // With UTC as the default zone, the formatted times equal the clock times in the input.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("2018-09-05 06:13:56", CommonMethod.getThingsDate("2018-09-05T06:13:56Z"));
        assertEquals("2018-08-27 11:20:11", CommonMethod.getThingsDate("2018-08-27T11:20:11.542Z"));
        // Text that cannot be parsed comes back unchanged, while "null" gives an empty string.
        assertEquals("yesterday", CommonMethod.getThingsDate("yesterday"));
        assertEquals("", CommonMethod.getThingsDate("null"));
        assertEquals("2018-09-05 06:13:56", CommonMethod.getDate("2018-09-05T06:13:56"));
        assertEquals("Not Available", CommonMethod.getDate(null));
        assertEquals("Not Available", CommonMethod.getDate(""));
        // Only the form with milliseconds converts to epoch milliseconds, and the form without
        // them yields 0.
        assertEquals(1535368811542L, CommonMethod.getThingsToMiliseconds("2018-08-27T11:20:11.542Z"));
        assertEquals(0, CommonMethod.getThingsToMiliseconds("2018-09-05T06:13:56Z"));
    }

    @Test
    public void searchHitsSortByScoreAndLoginCountsApplications() throws Exception {
        ArrayList<BleDbDevice> hits = new ArrayList<>();
        // The score is the last constructor argument, and sorting puts the highest score first.
        for (double score : new double[]{0.5, 3, 1})
            hits.add(new BleDbDevice("", "", "", "", 0, "", "", -1, score));
        CommonMethod.getSortedList(hits);
        assertEquals(Arrays.asList(3.0, 1.0, 0.5), Arrays.asList(hits.get(0).getScore(), hits.get(1).getScore(), hits.get(2).getScore()));
        // Many hits with equal scores
        hits.clear();
        // i % 3 over 0..39 gives 13 twos, 13 ones and 14 zeros. Sorted, that is indices 0–12 at
        // 2.0, 13–25 at 1.0 and 26–39 at 0.0, and the assertions check each boundary.
        for (int i = 0; i < 40; i++)
            hits.add(new BleDbDevice("", "", "", "", 0, "", "", -1, i % 3));
        CommonMethod.getSortedList(hits);
        assertEquals(2.0, hits.get(12).getScore(), 0);
        assertEquals(1.0, hits.get(13).getScore(), 0);
        assertEquals(0.0, hits.get(26).getScore(), 0);

        String tokens = "\"accessToken\":\"a\",\"refreshToken\":\"r\",\"idToken\":\"i\"";
        // The parser stores the number of applications and the JSON text of the array.
        ResponseParser.loginParser(new JSONObject("{" + tokens + ",\"user\":{\"applications\":[\"app1\",\"app2\"]}}"), "ann@sonar.example");
        assertEquals(2, Phone.pref().getInt("appCount", -1));
        assertEquals("[\"app1\",\"app2\"]", Phone.pref().getString("applications", ""));
        // A null applications value is stored as a count of 0.
        ResponseParser.loginParser(new JSONObject("{" + tokens + ",\"user\":{\"applications\":null}}"), "ann@sonar.example");
        assertEquals(0, Phone.pref().getInt("appCount", -1));
    }
}
