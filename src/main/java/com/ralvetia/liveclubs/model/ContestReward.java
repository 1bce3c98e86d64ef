package com.ralvetia.liveclubs.model;

/**
 * POJO representing a contest finished prize.
 * Each of this prizes corresponds to a certain club
 * for which a certain contest was ran for a certain
 * event.
 * 
 */
public class ContestReward {
		
	public String message;
	public String organizer;
	public String code, urlImage;
	
	public ContestReward(String _message, String _organizer, String _code, String _clubIcon) {
		
		this.message = _message;
		this.organizer = _organizer;
		this.code = _code;
		// The club icon argument is stored as urlImage.
		this.urlImage = _clubIcon;
	}
}
