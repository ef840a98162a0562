/*
 * Builds small media files byte by byte (MPEG audio frames behind an ID3v2 chapter tag, and MP4
 * files with a chapter text track and an optional jpeg track) and serves them as episodes of a
 * feed. Each episode is then downloaded through the podcast and episode screens, and the test
 * checks the chapters the app stores and how many pages the episode pager shows. download drives
 * the UI and waits until the episode's media file is marked available, then chapters and pictures
 * read the stored Chapter rows ordered by number. download takes the first subscribed podcast, so
 * each test subscribes to a single feed.
 */
package com.welbelia.podcastpicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2ChapterFrameData;
import com.mpatric.mp3agic.ID3v2PictureFrameData;
import com.mpatric.mp3agic.ID3v2TextFrameData;
import com.welbelia.podcastpicker.model.Chapter;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastEpisode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Chapters embedded in a downloaded episode's media file: ID3v2 CHAP frames in an MP3, a chapter text track in an M4A. */
public class ChapterExtractionTest extends AppTestBase {

    private static final String[] TITLES = {"Intro", "Interview", "Outro"};
    /**
     * Parallel to TITLES, in milliseconds: the chapters start at 0, 65000 and 120000 and together
     * last 180000, the duration trak writes into mdhd.
     */
    private static final int[] LENGTHS_MS = {65_000, 55_000, 60_000};

    /** A few silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz), after the tag if there is one. */
    private static byte[] mp3(byte[] tag) {
        // Each frame is 417 bytes, since 144 × 128000 / 44100 rounds down to 417, so a 4-byte
        // header plus 413 zero bytes fills one frame and the buffer is sized exactly for the tag
        // and eight frames.
        ByteBuffer out = ByteBuffer.allocate(tag.length + 8 * 417).put(tag);
        for (int i = 0; i < 8; i++) {
            out.put(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0}).put(new byte[413]);
        }
        return out.array();
    }

    /** A JPEG-headed picture of 100 bytes, told apart by its last byte. */
    private static byte[] jpeg(int i) {
        byte[] picture = new byte[100];
        System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0}, 0, picture, 0, 4);
        // The last byte is the only one that differs between pictures, so pictures() can rebuild
        // jpeg(last byte) from a stored file and compare the whole arrays.
        picture[99] = (byte) i;
        return picture;
    }

    /** ID3v2 chapters; with pictures, each carries one whose description is in UTF-16, as many taggers write it. */
    private static byte[] chapterTag(boolean pictures) throws Exception {
        ArrayList<ID3v2ChapterFrameData> chapters = new ArrayList<>();
        // start grows by each chapter's own length after that chapter is built (i++ runs after the
        // index is read), giving windows of 0–65000, 65000–120000 and 120000–180000 ms.
        for (int i = 0, start = 0; i < TITLES.length; start += LENGTHS_MS[i++]) {
            // Ids ch0, ch1 and ch2 keep the chapters distinct within the tag; times are
            // milliseconds and both byte offsets are -1.
            ID3v2ChapterFrameData chapter = new ID3v2ChapterFrameData(false, "ch" + i, start, start + LENGTHS_MS[i], -1, -1);
            chapter.addSubframe("TIT2", new ID3v2TextFrameData(false, new EncodedText(TITLES[i])));
            if (pictures) {
                // A UTF-16 description ends in a two-byte zero terminator, so a reader must skip
                // both bytes to reach the picture data.
                chapter.addSubframe("APIC", new ID3v2PictureFrameData(false, "image/jpeg", (byte) 0,
                        new EncodedText(EncodedText.TEXT_ENCODING_UTF_16, "Cover"), jpeg(i)));
            }
            chapters.add(chapter);
        }
        ID3v24Tag tag = new ID3v24Tag();
        tag.setChapters(chapters);
        return tag.toBytes();
    }

    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        // The 32-bit big-endian size counts the 8-byte header as well, so box("ftyp", 8 bytes of
        // body) is 16 bytes long.
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
                .put(type.getBytes(StandardCharsets.ISO_8859_1)).put(body.toByteArray()).array();
    }

    /**
     * Each value is written as 4 big-endian bytes, ByteBuffer's default order, as MP4 fields
     * require.
     */
    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    /** A trak with this handler ("text" or "vide", timescale 1000), one sample per chunk; stts has one entry per run of equal durations. */
    private static byte[] trak(String handler, int[] lengthsMs, int[] offsets, int[] sizes, byte[] stsd) {
        ByteArrayOutputStream runs = new ByteArrayOutputStream();
        int entries = 0;
        // Run-length groups equal durations into (count, duration) pairs: {65000, 55000, 60000}
        // gives three pairs, {60000, 60000, 60000} one pair (3, 60000), and entries counts the
        // pairs for the stts header.
        for (int i = 0, count; i < lengthsMs.length; i += count, entries++) {
            // The empty body is intended, because the loop only extends count while the next
            // duration repeats.
            for (count = 1; i + count < lengthsMs.length && lengthsMs[i + count] == lengthsMs[i]; count++) {
            }
            runs.writeBytes(ints(count, lengthsMs[i]));
        }
        // A sample size of 0 in stsz means a size per sample follows; both tables start with a
        // zero version/flags word and then their entry count.
        ByteBuffer stsz = ByteBuffer.allocate(12 + 4 * sizes.length).putInt(0).putInt(0).putInt(sizes.length);
        ByteBuffer stco = ByteBuffer.allocate(8 + 4 * offsets.length).putInt(0).putInt(offsets.length);
        for (int i = 0; i < sizes.length; i++) {
            stsz.putInt(sizes[i]);
            stco.putInt(offsets[i]);
        }
        // stsc's single entry (first chunk 1, one sample per chunk, description 1) makes each
        // chunk hold exactly one sample, so the stco chunk offsets are the sample offsets.
        byte[] stbl = box("stbl", stsd, box("stts", ints(0, entries), runs.toByteArray()), box("stsc", ints(0, 1, 1, 1, 1)),
                box("stsz", stsz.array()), box("stco", stco.array()));
        // mdhd sets timescale 1000, so stts durations are milliseconds, and a fixed duration of
        // 180000; hdlr puts the handler type after eight zero bytes and ends with 13 zero bytes.
        return box("trak", box("mdia", box("mdhd", ints(0, 0, 0, 1000, 180_000, 0)),
                box("hdlr", ints(0, 0), handler.getBytes(StandardCharsets.ISO_8859_1), new byte[13]), box("minf", stbl)));
    }

    /**
     * An M4A with a chapter text track and, with artwork, a jpeg track of one picture per chapter (jpeg(i)) after it or
     * before it: ftyp, mdat with the samples, moov.
     */
    private static byte[] m4a(String[] titles, int[] lengthsMs, boolean artwork, boolean artworkFirst) {
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        int[] offsets = new int[titles.length];
        int[] sizes = new int[titles.length];
        int[] pictureOffsets = new int[titles.length];
        int[] pictureSizes = new int[titles.length];
        for (int i = 0; i < titles.length; i++) {
            byte[] title = titles[i].getBytes(StandardCharsets.UTF_8);
            // Offsets are absolute in the file: ftyp is 16 bytes and mdat's header 8, so the first
            // sample sits at 24; for TITLES the samples land at 24, 31 and 42 with sizes 7, 11 and
            // 7.
            offsets[i] = 16 + 8 + samples.size();
            sizes[i] = 2 + title.length;
            // A sample is a 2-byte big-endian length followed by the UTF-8 title; an empty title
            // gives a 2-byte sample whose length is 0.
            samples.writeBytes(ByteBuffer.allocate(sizes[i]).putShort((short) title.length).put(title).array());
        }
        // The text track has no stsd; its offsets are already fixed, so adding pictures to mdat
        // afterwards does not move them.
        byte[] text = trak("text", lengthsMs, offsets, sizes, new byte[0]);
        byte[] moov = box("moov", text);
        if (artwork) {
            for (int i = 0; i < titles.length; i++) {
                // Pictures follow all the titles in mdat, so with TITLES they start at 49, 149 and
                // 249, each 100 bytes long.
                pictureOffsets[i] = 16 + 8 + samples.size();
                pictureSizes[i] = jpeg(i).length;
                samples.writeBytes(jpeg(i));
            }
            // The stsd entry declares 86 bytes: its size and the "jpeg" format take 8, and 78 zero
            // bytes follow.
            byte[] pictures = trak("vide", lengthsMs, pictureOffsets, pictureSizes,
                    box("stsd", ints(0, 1, 86), "jpeg".getBytes(StandardCharsets.ISO_8859_1), new byte[78]));
            moov = artworkFirst ? box("moov", pictures, text) : box("moov", text, pictures);
        }
        // Sized exactly as ftyp (16) plus mdat's header (8) plus the samples plus moov; moov comes
        // last, so trimming the end of the file damages moov first.
        return ByteBuffer.allocate(16 + 8 + samples.size() + moov.length)
                .put(box("ftyp", "M4A ".getBytes(StandardCharsets.ISO_8859_1), ints(0)))
                .put(box("mdat", samples.toByteArray())).put(moov).array();
    }

    /** Opens the episode from the podcast's list, taps Download on its player page and lets the system fetch it. */
    private ViewPager download(String name) throws Exception {
        // row is the episode's index in getPodcastEpisodes and is taken to be its position in the
        // recycler; if no episode has the name, the loop runs off the end of the list.
        Podcast podcast = Podcast.find(Podcast.class, "SUBSCRIBED = ?", "1").get(0);
        List<PodcastEpisode> episodes = podcast.getPodcastEpisodes();
        int row = 0;
        while (!episodes.get(row).name.equals(name)) {
            row++;
        }
        PodcastActivity screen = Robolectric.buildActivity(PodcastActivity.class, new Intent().putExtra("podcast_idx", 0)).setup().get();
        settle();
        RecyclerView rows = screen.findViewById(R.id.episode_recycler_view);
        // findViewHolderForAdapterPosition only finds rows that are laid out, which the settle()
        // above allows.
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        ActivityController<EpisodeActivity> episode = Robolectric.buildActivity(EpisodeActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        settle();
        episode.get().findViewById(R.id.button_download).performClick();
        completeDownloads();
        PodcastEpisode downloaded = episodes.get(row);
        // Each poll reloads the episode by id from the database, so the flag the download writes
        // is seen.
        await(() -> PodcastEpisode.findById(PodcastEpisode.class, downloaded.getId()).mediaFileAvailable);
        settle();
        // Pausing and resuming the episode screen lets it rebuild its pages for the downloaded
        // file before the pager is read.
        episode.pause().resume();
        return episode.get().findViewById(R.id.pager);
    }

    private static List<String> chapters(String episode) {
        long id = PodcastEpisode.find(PodcastEpisode.class, "NAME = ?", episode).get(0).getId();
        List<String> found = new ArrayList<>();
        for (Chapter chapter : Chapter.find(Chapter.class, "PODCAST_EPISODE_ID = ?",
                new String[]{String.valueOf(id)}, null, "NUMBER", null)) {
            // Written as "number title start+length"; the expected values show numbers counting
            // from 1 and times in whole seconds.
            found.add(chapter.number + " " + chapter.title + " " + chapter.start + "+" + chapter.length);
        }
        return found;
    }

    /** For each chapter in order: i when its stored picture is jpeg(i), "-" when it has none, "bad" otherwise. */
    private static List<String> pictures(String episode) throws Exception {
        long id = PodcastEpisode.find(PodcastEpisode.class, "NAME = ?", episode).get(0).getId();
        List<String> found = new ArrayList<>();
        for (Chapter chapter : Chapter.find(Chapter.class, "PODCAST_EPISODE_ID = ?",
                new String[]{String.valueOf(id)}, null, "NUMBER", null)) {
            byte[] stored = chapter.imageUrl == null ? null : Files.readAllBytes(Paths.get(chapter.imageUrl));
            // A chapter without an image path gives "-"; otherwise the file's last byte picks the
            // jpeg(i) it must equal in full.
            found.add(stored == null ? "-" : Arrays.equals(stored, jpeg(stored[stored.length - 1])) ? "" + stored[stored.length - 1] : "bad");
        }
        return found;
    }

    @Test
    public void downloadedMediaFilesGiveTheirEmbeddedChapters() throws Exception {
        byte[] m4a = m4a(TITLES, LENGTHS_MS, false, false);
        // Broken is the Track file with its last 20 bytes cut off, all of them inside moov, which
        // m4a puts last.
        String feed = serve("/feed.xml", rss("Tape Room", "Tim Reel",
                new String[]{"Tagged", "g-1", serve("/tagged.mp3", mp3(chapterTag(false))), "Mon, 2 Jan 2023 10:00:00 +0000"},
                new String[]{"Track", "g-2", serve("/track.m4a", m4a), "Tue, 3 Jan 2023 10:00:00 +0000"},
                new String[]{"Plain", "g-3", serve("/plain.mp3", mp3(new byte[0])), "Wed, 4 Jan 2023 10:00:00 +0000"},
                new String[]{"Broken", "g-4", serve("/broken.m4a", Arrays.copyOf(m4a, m4a.length - 20)), "Thu, 5 Jan 2023 10:00:00 +0000"}));
        subscribeByFeedUrl(feed);

        // Milliseconds become seconds: Interview starts at 65000 ms, so 65, and lasts 55000 ms, so
        // 55.
        List<String> expected = Arrays.asList("1 Intro 0+65", "2 Interview 65+55", "3 Outro 120+60");
        // player, chapters, notes
        assertEquals(3, download("Tagged").getAdapter().getCount());
        assertEquals(expected, chapters("Tagged"));
        assertEquals(3, download("Track").getAdapter().getCount());
        assertEquals(expected, chapters("Track"));

        // no tag, or a file cut short: no chapters, and the episode keeps its two pages
        assertEquals(2, download("Plain").getAdapter().getCount());
        assertEquals(0, chapters("Plain").size());
        assertEquals(2, download("Broken").getAdapter().getCount());
        assertEquals(0, chapters("Broken").size());
    }

    @Test
    public void mp3ChaptersBesideAnId3v1TagAndPicturesWithUtf16Descriptions() throws Exception {
        ID3v1Tag v1 = new ID3v1Tag();
        v1.setTitle("Tagged");
        byte[] tagged = mp3(chapterTag(false));
        // The 128-byte ID3v1 tag goes after the audio frames, at the very end of the file, while
        // the ID3v2 tag stays at the start.
        byte[] both = ByteBuffer.allocate(tagged.length + 128).put(tagged).put(v1.toBytes()).array();
        subscribeByFeedUrl(serve("/feed.xml", rss("Tape Room", "Tim Reel",
                new String[]{"Both tags", "g-1", serve("/both.mp3", both), "Mon, 2 Jan 2023 10:00:00 +0000"},
                new String[]{"Pictured", "g-2", serve("/pictured.mp3", mp3(chapterTag(true))), "Tue, 3 Jan 2023 10:00:00 +0000"})));

        List<String> expected = Arrays.asList("1 Intro 0+65", "2 Interview 65+55", "3 Outro 120+60");
        // an ID3v1 tag at the end does not hide the ID3v2 chapters at the start
        assertEquals(3, download("Both tags").getAdapter().getCount());
        assertEquals(expected, chapters("Both tags"));
        // each picture is stored whole, from after its description's two-byte terminator
        download("Pictured");
        assertEquals(expected, chapters("Pictured"));
        // "0", "1", "2" mean each chapter's stored file equals its own jpeg(i) byte for byte.
        assertEquals(Arrays.asList("0", "1", "2"), pictures("Pictured"));
    }

    @Test
    public void m4aChapterPicturesAndStartTimes() throws Exception {
        subscribeByFeedUrl(serve("/feed.xml", rss("Tape Room", "Tim Reel",
                new String[]{"Even", "g-1", serve("/even.m4a", m4a(TITLES, new int[]{60_000, 60_000, 60_000}, true, false)),
                        "Mon, 2 Jan 2023 10:00:00 +0000"},
                new String[]{"Artwork first", "g-2", serve("/first.m4a", m4a(TITLES, LENGTHS_MS, true, true)),
                        "Tue, 3 Jan 2023 10:00:00 +0000"},
                new String[]{"Untitled", "g-3", serve("/untitled.m4a", m4a(new String[]{"Intro", "", "Outro"}, LENGTHS_MS, false, false)),
                        "Wed, 4 Jan 2023 10:00:00 +0000"})));

        // chapters of equal length: one stts entry counts all three pictures
        download("Even");
        // With equal lengths stts holds the single entry (3, 60000), which the reader must expand
        // to the starts 0, 60 and 120.
        assertEquals(Arrays.asList("1 Intro 0+60", "2 Interview 60+60", "3 Outro 120+60"), chapters("Even"));
        assertEquals(Arrays.asList("0", "1", "2"), pictures("Even"));
        // the picture track comes before the text track
        download("Artwork first");
        assertEquals(Arrays.asList("1 Intro 0+65", "2 Interview 65+55", "3 Outro 120+60"), chapters("Artwork first"));
        assertEquals(Arrays.asList("0", "1", "2"), pictures("Artwork first"));
        // an untitled chapter is dropped, and its time still counts
        download("Untitled");
        // Outro is renumbered 2 but keeps its start of 120, so the dropped chapter's 55 seconds
        // still count.
        assertEquals(Arrays.asList("1 Intro 0+65", "2 Outro 120+60"), chapters("Untitled"));
    }

    @Test
    public void feedChaptersStayWhenTheDownloadedMp3HasNone() throws Exception {
        // Podlove chapters in the feed start at 0, 65 and 120 seconds, and only Intro has an
        // image, which adds the chapter images page.
        String chapters = "<psc:chapters version=\"1.2\"><psc:chapter start=\"00:00:00\" title=\"Intro\" image=\""
                + serve("/intro.png", new byte[64]) + "\"/><psc:chapter start=\"00:01:05\" title=\"Interview\"/>"
                + "<psc:chapter start=\"00:02:00\" title=\"Outro\"/></psc:chapters></item>";
        subscribeByFeedUrl(serve("/feed.xml", rss("Tape Room", "Tim Reel",
                new String[]{"Plain", "g-1", serve("/plain.mp3", mp3(new byte[0])), "Mon, 2 Jan 2023 10:00:00 +0000"})
                .replace("<rss ", "<rss xmlns:psc=\"http://podlove.org/simple-chapters\" ").replace("</item>", chapters)));

        // The downloaded MP3 has no tag, so only the feed's chapters can fill the pages checked
        // below.
        ViewPager pager = download("Plain");
        // player, chapters, chapter images, notes
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        settle();
        RecyclerView list = pager.findViewById(R.id.chaptersRecyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 1 is the second feed chapter.
        assertEquals("Interview", ((TextView) list.getChildAt(1).findViewById(R.id.text_chapter_name)).getText().toString());
    }
}
