/*
 * Robolectric tests for PostDataDownloader against a local ContentServer that serves a temporary
 * folder holding a two-post JSON list and one banner file. Each test starts a download, polls the
 * static status string until it leaves codes 0 and 3, then checks the final status and the stored
 * file. Status strings have the form code.n.n. The final codes seen are 1 (posts stored), 2
 * (nothing newer), 4 (image stored) and 5 (failure).
 */
package jp.co.calrotec.angeldrop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.ClipboardManager;

import com.pridatra.puzzmatsu2.PuzzmatsuActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.content.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class PostDataDownloaderTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private ContentServer server;
    private Activity activity;
    /**
     * Seven bytes, so a finished image download reports 4.7.7.
     */
    private final byte[] banner = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

    @Before
    public void setUp() throws Exception {
        // Posts with ids 1 and 2; the image folder holds a banner only for post 2.
        Files.write(data.newFile("posts.json").toPath(),
                "[{\"id\":1,\"message\":\"a\"},{\"id\":2,\"message\":\"b\"}]".getBytes("UTF-8"));
        Files.write(new File(data.newFolder("postdata_img"), "2_banner.png").toPath(), banner);
        server = new ContentServer(data.getRoot());
        // Points the downloader at the local server; this must happen before any download starts.
        PostDataDownloader._baseUrl = server.getUrl();
        activity = Robolectric.buildActivity(PuzzmatsuActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String await() throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about five seconds, while the status begins
        // with 0 or 3, then returns whatever status is current.
        for (int i = 0; i < 500 && PostDataDownloader.getCurrentStatus().matches("[03]\\..*"); i++)
            Thread.sleep(10);
        return PostDataDownloader.getCurrentStatus();
    }

    @Test
    public void startDownloadJsonStoresTheNewerPosts() throws Exception {
        // Only posts with an id greater than the last argument are kept: "1" leaves post 2, and
        // "2" leaves none.
        PostDataDownloader.startDownloadJson(activity, "u7", "1");
        String status = await();
        long length = new File(PostDataDownloader.getJsonFilename()).length();
        // Once the download is complete, both numbers equal the length of the stored file.
        assertEquals("1." + length + "." + length, status);
        JSONObject answer = new JSONObject(PostDataDownloader.getJsonContents());
        // The stored answer records the user id next to the filtered posts.
        assertEquals("u7", answer.getString("user_id"));
        assertEquals(1, answer.getJSONArray("posts").length());
        assertEquals(2, answer.getJSONArray("posts").getJSONObject(0).getInt("id"));
    }

    @Test
    public void nothingNewerGivesStatus2() throws Exception {
        PostDataDownloader.startDownloadJson(activity, "u7", "2");
        assertEquals("2.0.0", await());
        assertFalse(new File(PostDataDownloader.getJsonFilename()).exists());
    }

    @Test
    public void startDownloadImageStoresTheBanner() throws Exception {
        PostDataDownloader.startDownloadJson(activity, "u7", "");
        await();
        PostDataDownloader.startDownloadImage(activity, "2");
        // 7 is the banner's length in bytes.
        assertEquals("4.7.7", await());
        assertArrayEquals(banner, Files.readAllBytes(new File(PostDataDownloader.getFilename("2")).toPath()));
    }

    @Test
    public void failedRequestsGiveStatus5AndNoFile() throws Exception {
        PostDataDownloader.startDownloadJson(activity, "u7", "");
        await();
        // No banner exists for post 9, so the request fails and no file is left behind.
        PostDataDownloader.startDownloadImage(activity, "9");
        assertEquals("5.0.0", await());
        assertFalse(new File(PostDataDownloader.getFilename("9")).exists());

        // With the server gone, the JSON request fails as well and gives the same status.
        server.stop();
        PostDataDownloader.startDownloadJson(activity, "u7", "");
        assertEquals("5.0.0", await());
        assertFalse(new File(PostDataDownloader.getJsonFilename()).exists());
    }

    @Test
    public void copyTextPutsTheTextOnTheClipboard() {
        PostDataDownloader.copyText(activity, "u7");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("u7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
