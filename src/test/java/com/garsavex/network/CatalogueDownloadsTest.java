/*
 * Checks the catalogue and download requests that the app sends to the test content server through
 * NetworkManager. The first test reads guide and package listings, guide info and location details
 * from parsed responses. The second saves raw download streams to files in the cache directory
 * through rows, opens them as SQLite databases and counts table rows. It then fetches a photo and
 * asks for it again with its file time, so the server can answer 304 Not Modified.
 */
package com.garsavex.network;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garsavex.AppTestCase;
import com.garsavex.database.GuideProductType;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.api.GetListedGuidesRequest;
import com.garsavex.network.api.GetListedPackagesRequest;
import com.garsavex.network.api.GetNearMeNowRequest;
import com.garsavex.network.api.GuideDownloadRequest;
import com.garsavex.network.api.GuideInfoResponse;
import com.garsavex.network.api.GuideInfoRequest;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.network.api.LocationDetailsRequest;
import com.garsavex.network.api.LocationDetailsResponse;
import com.garsavex.network.api.LocationImageRequest;
import com.garsavex.services.download.Mode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The catalogue and the downloads as the app reads them from the content server. */
public class CatalogueDownloadsTest extends AppTestCase {

    @Test
    public void listsGuidesAndPackagesAndReadsGuideInfoAndLocationDetails() {
        Context context = RuntimeEnvironment.getApplication();
        NetworkManager network = NetworkManager.getInstance();

        List<String> guides = new ArrayList<>();
        for (TransientGuide guide : network.execute(new GetListedGuidesRequest(context, Language.en)).getGuides()) {
            guides.add(guide.getName());
        }
        // The collected names serve as the assertion message, so a failure shows what the listing
        // actually held.
        assertTrue(guides.toString(), guides.contains("Vienna") && guides.contains("Paris") && guides.contains("Rome"));

        List<String> packages = new ArrayList<>();
        for (PackageDeal deal : network.execute(new GetListedPackagesRequest(context, Language.en)).getListedPackages()) {
            packages.add(deal.getProductTitle());
        }
        assertTrue(packages.toString(), packages.contains("Unlimited"));

        GuideInfoResponse info = network.execute(new GuideInfoRequest(context, 1, Language.en));
        // Guide id 1 is the Vienna guide in the seeded data, and its info carries that city's time
        // zone identifier.
        assertEquals("Europe/Vienna", info.getTimeZoneId());
        assertTrue(info.getTopLocations().size() > 0);

        LocationDetailsResponse details = network.execute(new LocationDetailsRequest(context, Language.en, 1, null, null, null));
        assertEquals("Vienna Highlights by Bike", details.getTourList().get(0).getTitle());
    }

    @Test
    public void guideAndFacilitiesArriveAsSqliteDatabasesAndAnUnchangedImageIsNotSentAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NetworkManager network = NetworkManager.getInstance();
        // The Guide is built by hand with id 1, location 1, English and the premium product type,
        // without reading the local database.
        Guide vienna = new Guide();
        vienna.setGuideId(1);
        vienna.setLocationId(1);
        vienna.setLanguage(Language.en);
        vienna.setProductType(GuideProductType.PREMIUM);

        // The guide download answers with a whole SQLite database that must hold Location rows,
        // and the near-me-now request for guide 1 answers with one that must hold Facility rows.
        assertTrue(rows(context, network.execute(new GuideDownloadRequest(context, vienna, Mode.download, null)), "Location") > 0);
        assertTrue(rows(context, network.execute(new GetNearMeNowRequest(context, Language.en, 1)), "Facility") > 0);

        // fetch must report success for photo 1001 at size F600; preparePhotoPath then gives the
        // path where that file lies, and the file must not be empty.
        assertTrue(PhotoManager.getInstance().fetch(context, 1001, ImageFormat.F600));
        File photo = StorageHelper.preparePhotoPath(context, 1001, ImageFormat.F600);
        assertTrue(photo.length() > 0);
        // The saved file's modification time is sent with the request, so an unchanged image comes
        // back as HTTP 304 instead of being sent again.
        assertEquals(304, network.execute(new LocationImageRequest(context, 1001, ImageFormat.F600, photo.lastModified())).getHttpStatusCode());
    }

    /** Writes the response to a file as the download tasks do and counts the rows of a table in it. */
    private static int rows(Context context, Response response, String table) throws Exception {
        // Each table gets its own file named after it, so the two calls write to different files.
        File file = new File(context.getCacheDir(), table + ".db");
        // The stream is written together with its declared content length, the way the download
        // tasks save it.
        StorageHelper.writeInputStreamToFile(response.getStream(), file, response.getContentLength(), null, 0, null, null);
        // try-with-resources closes the cursor and then the read-only database, even when the
        // query throws.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            // COUNT(*) always yields exactly one row, so moving to the first row always lands on
            // the count.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
