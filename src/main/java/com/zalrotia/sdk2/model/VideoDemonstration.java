/*
 * Groups a demonstration id with its list of Video objects. A static helper orders demonstrations
 * by the date of each one's first video.
 */
package com.zalrotia.sdk2.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import restmodule.models.ticket.video.Video;

public class VideoDemonstration {

	private int demonstrationId;

	/**
	 * Starts empty. The two-argument constructor and setList store the given list reference
	 * directly, so it may be null.
	 */
	private List<Video> list = new ArrayList<>();

	public VideoDemonstration() {
	}

	public VideoDemonstration(int demonstrationId, List<Video> list) {
		this.demonstrationId = demonstrationId;
		this.list = list;
	}

	public int getDemonstrationId() {
		return demonstrationId;
	}

	public void setDemonstrationId(int demonstrationId) {
		this.demonstrationId = demonstrationId;
	}

	public List<Video> getList() {
		return list;
	}

	public void setList(List<Video> list) {
		this.list = list;
	}

	/**
	 * Sorts the given list in place, oldest first, and returns that same list. Each
	 * demonstration's key is its first video's contentCreatedAt, or createdAt when that is null.
	 * Example: A has no content date and createdAt T1, and B has content date T0 earlier than T1,
	 * so B sorts before A. An empty video list throws IndexOutOfBoundsException, and a video with
	 * both dates null throws NullPointerException.
	 */
	public static List<VideoDemonstration> sortByContentCreatedAt(List<VideoDemonstration> videoDemonstrationList) {
		Collections.sort(videoDemonstrationList, (first, second) -> {
			Date d1 = first.getList().get(0).getContentCreatedAt();
			if (d1 == null) {
				d1 = first.getList().get(0).getCreatedAt();
			}
			Date d2 = second.getList().get(0).getContentCreatedAt();
			if (d2 == null) {
				d2 = second.getList().get(0).getCreatedAt();
			}
			return d1.compareTo(d2);
		});
		return videoDemonstrationList;
	}

}
