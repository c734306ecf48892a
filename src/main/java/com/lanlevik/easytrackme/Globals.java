/*
 * Holds application-wide state shared by the activities: the groups with their members as JSON,
 * the chosen group and member, and an int badge. Each group is read for group_name and a members
 * array, and each member for imei, name and member_id. The lookups scan these arrays in order and
 * return the first match. They fall back to an empty string, -1, null or true when nothing matches
 * or a JSONException ends the scan early. Lookups taking an imei call equalsIgnoreCase on it, so a
 * null imei throws an uncaught NullPointerException.
 */
package com.lanlevik.easytrackme;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Globals extends Application {
	/**
	 * Starts null, and every lookup here treats null like an empty list.
	 */
	public JSONArray GroupMemberJson = null;
	/**
	 * Cache for GetCurrentGroup. Once non-null it is returned unchanged, even if GroupMemberJson
	 * is later replaced.
	 */
	public JSONObject currentGroupJson = null;
	public JSONObject currentMemberJson = null;
	public int badge = 0;
	
	/**
	 * Defaults to the first group and stores it, so later calls return that group without reading
	 * the array again.
	 */
	public JSONObject GetCurrentGroup() {
		try {
			if (currentGroupJson != null)
				return currentGroupJson;
			
			if (GroupMemberJson != null && GroupMemberJson.length() > 0) {
				currentGroupJson = GroupMemberJson.getJSONObject(0);
				return currentGroupJson; 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Defaults to the first member of the current group and caches it. A group with no members
	 * yields null, and nothing is cached.
	 */
	public JSONObject GetCurrentMember() {
		try {
			if (currentMemberJson != null)
				return currentMemberJson;
			
			JSONObject group = GetCurrentGroup();
			if (group != null) {
				if (group.has("members")) {
					JSONArray members = group.getJSONArray("members");
					if (members.length() > 0) {
						currentMemberJson = members.getJSONObject(0);
						return currentMemberJson;
					}
				}			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns true when the name is free, comparing case-insensitively. With groups named Home and
	 * Work, "home" gives false and "School" gives true. A null list or a JSON error also gives
	 * true.
	 */
	public boolean CheckGroupName(String group_name) {
		try {
			if (GroupMemberJson != null) {
				for (int i = 0; i < GroupMemberJson.length(); i++) {
					JSONObject group = GroupMemberJson.getJSONObject(i);
					if (group != null) {
						if (group.has("group_name")) {
							if (group_name.equalsIgnoreCase(group.getString("group_name"))) 
								return false;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Searches every group and returns the name of the first member whose imei matches, ignoring
	 * case. A member without an imei throws JSONException, which ends the whole search with an
	 * empty string.
	 */
	public String GetMemberName(String imei) {
		try {
			if (GroupMemberJson != null) {
				for (int i = 0; i < GroupMemberJson.length(); i++) {
					JSONObject group = GroupMemberJson.getJSONObject(i);
					if (group != null) {
						if (group.has("members")) {
							JSONArray members = group.getJSONArray("members");
							for (int j = 0; j < members.length(); j++) {
								JSONObject member = members.getJSONObject(j);
								if (imei.equalsIgnoreCase(member.getString("imei"))) 
									return member.getString("name");
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String GetMemberNameById(int member_id) {
		try {
			if (GroupMemberJson != null) {
				for (int i = 0; i < GroupMemberJson.length(); i++) {
					JSONObject group = GroupMemberJson.getJSONObject(i);
					if (group != null) {
						if (group.has("members")) {
							JSONArray members = group.getJSONArray("members");
							for (int j = 0; j < members.length(); j++) {
								JSONObject member = members.getJSONObject(j);
								// Plain int comparison. A member without member_id ends the search
								// with an empty string.
								if (member_id == member.getInt("member_id")) 
									return member.getString("name");
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Unlike GetMemberId, this searches only the current group, so an imei that appears only in
	 * another group gives -1.
	 */
	public int GetMemberIdFromCurrentGroup(String imei) {
		try {
			JSONObject group = GetCurrentGroup();
			if (group != null) {
				if (group.has("members")) {
					JSONArray members = group.getJSONArray("members");
					for (int j = 0; j < members.length(); j++) {
						JSONObject member = members.getJSONObject(j);
						if (imei.equalsIgnoreCase(member.getString("imei"))) {
							return member.getInt("member_id");
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int GetMemberId(String imei) {
		try {
			if (GroupMemberJson != null) {
				for (int i = 0; i < GroupMemberJson.length(); i++) {
					JSONObject group = GroupMemberJson.getJSONObject(i);
					if (group != null) {
						if (group.has("members")) {
							JSONArray members = group.getJSONArray("members");
							for (int j = 0; j < members.length(); j++) {
								JSONObject member = members.getJSONObject(j);
								if (imei.equalsIgnoreCase(member.getString("imei"))) 
									return member.getInt("member_id");
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}
}
