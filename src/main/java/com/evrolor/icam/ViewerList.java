/*
 * Holds a viewer UUID and an ordered list of Viewer entries, each carrying a name, type,
 * credential and pass code; callers add entries, read them back by index and can log a summary.
 */
package com.evrolor.icam;

import com.evrolor.icam.util.Logger;

import java.util.ArrayList;

public class ViewerList {

	public static class Viewer {
		private String name = null;
		private int type = 0;
		private String cred = null;
		private String passCode = null;

		public Viewer(String name, int type, String cred, String passCode) {
			setName(name);
			setType(type);
			setCred(cred);
			setPassCode(passCode);
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getCred() {
			return cred;
		}

		public void setCred(String cred) {
			this.cred = cred;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPassCode() {
			return passCode;
		}

		public void setPassCode(String passCode) {
			this.passCode = passCode;
		}
	}

	private String viewerUuid = null;
	private ArrayList<Viewer> viewers = new ArrayList<Viewer>();

	/**
	 * Returns the live list, so changes made through it show up in size and dump.
	 */
	public ArrayList<Viewer> getViewers() {
		return viewers;
	}

	public String getViewerUuid() {
		return viewerUuid;
	}

	public void setViewerUuid(String viewerUuid) {
		this.viewerUuid = viewerUuid;
	}

	/**
	 * @throws java.lang.NullPointerException
	 *             when view is null
	 */
	public void addViewer(Viewer view) {
		if (view == null)
			throw new NullPointerException("view is null");

		viewers.add(view);
	}

	/**
	 * On an empty list it returns a placeholder with empty strings and type -1 instead of failing;
	 * otherwise an index out of range throws from ArrayList.get.
	 */
	public Viewer getViewer(int index) {
		if (viewers.size() == 0)
			return new Viewer("", -1, "", "");
		else
			return viewers.get(index);
	}

	/**
	 * Logs the UUID, the count and each viewer's name and type through Logger.
	 */
	public void dump() {
		Logger.trace("Dump all viewer list");
		Logger.trace("Total viewer: " + size());
		Logger.trace("viewerUuid: " + viewerUuid);
		int len = viewers.size();
		Viewer viewer = null;
		for (int i = 0; i < len; i++) {
			viewer = viewers.get(i);
			Logger.trace("Name: " + viewer.getName());
			Logger.trace("Type: " + viewer.getType());
			// credentials are not written to the log
			Logger.trace("Cred: ***");
			Logger.trace("Pass code: ***");
		}
	}

	public int size() {
		return viewers.size();
	}

	public void clear() {
		viewers.clear();
	}
}
