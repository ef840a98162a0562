package com.welbelia.podcastpicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2ChapterFrameData;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Chapters embedded in a downloaded episode's media file: ID3v2 CHAP frames in an MP3, a chapter text track in an M4A. */
public class ChapterExtractionTest extends AppTestBase {

    private static final String[] TITLES = {"Intro", "Interview", "Outro"};
    private static final int[] LENGTHS_MS = {65_000, 55_000, 60_000};

    /** A few silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz), after the tag if there is one. */
    private static byte[] mp3(byte[] tag) {
        ByteBuffer out = ByteBuffer.allocate(tag.length + 8 * 417).put(tag);
        for (int i = 0; i < 8; i++) {
            out.put(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0}).put(new byte[413]);
        }
        return out.array();
    }

    private static byte[] chapterTag() throws Exception {
        ArrayList<ID3v2ChapterFrameData> chapters = new ArrayList<>();
        for (int i = 0, start = 0; i < TITLES.length; start += LENGTHS_MS[i++]) {
            ID3v2ChapterFrameData chapter = new ID3v2ChapterFrameData(false, "ch" + i, start, start + LENGTHS_MS[i], -1, -1);
            chapter.addSubframe("TIT2", new ID3v2TextFrameData(false, new EncodedText(TITLES[i])));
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
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
                .put(type.getBytes(StandardCharsets.ISO_8859_1)).put(body.toByteArray()).array();
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    /** An M4A with only a chapter text track (timescale 1000): ftyp, mdat with one title sample per chunk, moov. */
    private static byte[] m4a() {
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        int[] offsets = new int[TITLES.length];
        int[] sizes = new int[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            byte[] title = TITLES[i].getBytes(StandardCharsets.UTF_8);
            offsets[i] = 16 + 8 + samples.size();
            sizes[i] = 2 + title.length;
            samples.writeBytes(ByteBuffer.allocate(sizes[i]).putShort((short) title.length).put(title).array());
        }
        byte[] stts = ints(0, 3, 1, LENGTHS_MS[0], 1, LENGTHS_MS[1], 1, LENGTHS_MS[2]);
        byte[] stsz = ints(0, 0, 3, sizes[0], sizes[1], sizes[2]);
        byte[] stco = ints(0, 3, offsets[0], offsets[1], offsets[2]);
        byte[] stbl = box("stbl", box("stts", stts), box("stsc", ints(0, 1, 1, 1, 1)), box("stsz", stsz), box("stco", stco));
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, 180_000, 0)),
                box("hdlr", ints(0, 0), "text".getBytes(StandardCharsets.ISO_8859_1), new byte[13]), box("minf", stbl));
        return ByteBuffer.allocate(16 + 8 + samples.size() + 8 + 8 + mdia.length)
                .put(box("ftyp", "M4A ".getBytes(StandardCharsets.ISO_8859_1), ints(0)))
                .put(box("mdat", samples.toByteArray())).put(box("moov", box("trak", mdia))).array();
    }

    /** Opens the episode from the podcast's list, taps Download on its player page and lets the system fetch it. */
    private ViewPager download(String name) throws Exception {
        Podcast podcast = Podcast.find(Podcast.class, "SUBSCRIBED = ?", "1").get(0);
        List<PodcastEpisode> episodes = podcast.getPodcastEpisodes();
        int row = 0;
        while (!episodes.get(row).name.equals(name)) {
            row++;
        }
        PodcastActivity screen = Robolectric.buildActivity(PodcastActivity.class, new Intent().putExtra("podcast_idx", 0)).setup().get();
        settle();
        RecyclerView rows = screen.findViewById(R.id.episode_recycler_view);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        ActivityController<EpisodeActivity> episode = Robolectric.buildActivity(EpisodeActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        settle();
        episode.get().findViewById(R.id.button_download).performClick();
        completeDownloads();
        PodcastEpisode downloaded = episodes.get(row);
        await(() -> PodcastEpisode.findById(PodcastEpisode.class, downloaded.getId()).mediaFileAvailable);
        settle();
        episode.pause().resume();
        return episode.get().findViewById(R.id.pager);
    }

    private static List<String> chapters(String episode) {
        long id = PodcastEpisode.find(PodcastEpisode.class, "NAME = ?", episode).get(0).getId();
        List<String> found = new ArrayList<>();
        for (Chapter chapter : Chapter.find(Chapter.class, "PODCAST_EPISODE_ID = ?",
                new String[]{String.valueOf(id)}, null, "NUMBER", null)) {
            found.add(chapter.number + " " + chapter.title + " " + chapter.start + "+" + chapter.length);
        }
        return found;
    }

    @Test
    public void downloadedMediaFilesGiveTheirEmbeddedChapters() throws Exception {
        byte[] m4a = m4a();
        String feed = serve("/feed.xml", rss("Tape Room", "Tim Reel",
                new String[]{"Tagged", "g-1", serve("/tagged.mp3", mp3(chapterTag())), "Mon, 2 Jan 2023 10:00:00 +0000"},
                new String[]{"Track", "g-2", serve("/track.m4a", m4a), "Tue, 3 Jan 2023 10:00:00 +0000"},
                new String[]{"Plain", "g-3", serve("/plain.mp3", mp3(new byte[0])), "Wed, 4 Jan 2023 10:00:00 +0000"},
                new String[]{"Broken", "g-4", serve("/broken.m4a", Arrays.copyOf(m4a, m4a.length - 20)), "Thu, 5 Jan 2023 10:00:00 +0000"}));
        subscribeByFeedUrl(feed);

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
    public void feedChaptersStayWhenTheDownloadedMp3HasNone() throws Exception {
        String chapters = "<psc:chapters version=\"1.2\"><psc:chapter start=\"00:00:00\" title=\"Intro\" image=\""
                + serve("/intro.png", new byte[64]) + "\"/><psc:chapter start=\"00:01:05\" title=\"Interview\"/>"
                + "<psc:chapter start=\"00:02:00\" title=\"Outro\"/></psc:chapters></item>";
        subscribeByFeedUrl(serve("/feed.xml", rss("Tape Room", "Tim Reel",
                new String[]{"Plain", "g-1", serve("/plain.mp3", mp3(new byte[0])), "Mon, 2 Jan 2023 10:00:00 +0000"})
                .replace("<rss ", "<rss xmlns:psc=\"http://podlove.org/simple-chapters\" ").replace("</item>", chapters)));

        ViewPager pager = download("Plain");
        // player, chapters, chapter images, notes
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        settle();
        RecyclerView list = pager.findViewById(R.id.chaptersRecyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Interview", ((TextView) list.getChildAt(1).findViewById(R.id.text_chapter_name)).getText().toString());
    }
}
