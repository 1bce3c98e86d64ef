package com.ralvetia.liveclubs.model;

/**
 * Represents a basic friend (from Facebook API) of a certain user.
 * Implements a state for each friend representing if a certain relationship with that friend is to be established.
 * 
 */
public class FBFriend {
	
	//ID and name of the friend
	private String idFriend;
	private String nameFriend;
	
	/**
	 * Remains null until setIdLC is called.
	 */
	private String idLC;
	
	/**
	 * state starts at 0; inLC starts false.
	 */
	private int state;
	private boolean inLC;
	
	public FBFriend(String _idFriend, String _nameFriend) {
		
		this.idFriend = _idFriend;
		this.nameFriend = _nameFriend;
		this.state = 0;
		this.inLC = false;
		
	}
	
	public String getIdFriend() {
		return idFriend;
	}

	public void setIdFriend(String idFriend) {
		this.idFriend = idFriend;
	}

	public String getNameFriend() {
		return nameFriend;
	}

	public void setNameFriend(String nameFriend) {
		this.nameFriend = nameFriend;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Returns the flag last set through setInLC, false by default.
	 */
	public boolean inLiveClubs() {
		return inLC;
	}
	
	public void setInLC(boolean iLC) {
		inLC = iLC;
	}

	public String getIdLC() {
		return idLC;
	}

	public void setIdLC(String idLC) {
		this.idLC = idLC;
	}
}
