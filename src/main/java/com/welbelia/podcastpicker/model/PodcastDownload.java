/*
 * Describes one file download, episode media or an image, stored in the download table. Fields
 * marked @Ignore live only in memory while the download runs: the podcast id, the authentication
 * state and the listener.
 */
package com.welbelia.podcastpicker.model;

import android.app.DownloadManager;

import com.orm.SugarRecord;
import com.orm.annotation.Ignore;
import com.orm.annotation.Table;

@Table(name = "download")
public class PodcastDownload extends SugarRecord {
	public String title;
	public String url;
	public String destDir;
	public String destFilename;
	public long downloadId;
	public long podcastEpisodeID;
	public double progress;
	public int status;
	public boolean cancelled;
	public int allowedNetworkTypes;
	public boolean isImageDownload;
	@Ignore
	long podcastId = 0L;
	private int pauseReason;
	@Ignore
	AuthenticationInfo authInfo;
	@Ignore
	PreAuthResult digestPreAuthResult;
	@Ignore
	IDownloadListener downloadListener;

	/**
	 * Empty no-argument constructor, needed so Sugar ORM can build objects from rows.
	 */
	public PodcastDownload() {

	}

	public PodcastDownload(String title,
						   String url,
						   String destDir,
						   String destFilename,
						   long podcastEpisodeID,
						   long podcastId,
						   IDownloadListener downloadListener,
						   boolean isImageDownload) {
		this.title = title;
		this.url = url;
		this.destDir = destDir;
		this.destFilename = destFilename;
		this.podcastEpisodeID = podcastEpisodeID;
		this.podcastId = podcastId;
		// -1 means no download id has been assigned yet.
		this.downloadId = -1;
		this.progress = 0.0f;
		this.status = -1; // not yet started
		this.cancelled = false;
		this.pauseReason = -1;
		this.authInfo = null;
		this.digestPreAuthResult = PreAuthResult.UNKNOWN;
		this.downloadListener = downloadListener;
		this.isImageDownload = isImageDownload;
		// The whole || expression is the ?: condition: podcastId 0 means no podcast settings are
		// read and only Wi-Fi is allowed; otherwise mobile data is allowed too unless the
		// podcast's settings ask for Wi-Fi only.
		this.allowedNetworkTypes = podcastId == 0 ||
				DataModel.getDataModel().getPodcastSettings(this.podcastId).getDownloadViaWifiOnly() ?
				DownloadManager.Request.NETWORK_WIFI :
				DownloadManager.Request.NETWORK_WIFI |
						DownloadManager.Request.NETWORK_MOBILE;
	}

	/**
	 * Outcome of digest pre-authentication; a new download starts at UNKNOWN.
	 */
	enum PreAuthResult {UNKNOWN, DONE, NOT_NEEDED, FAILED}

}
