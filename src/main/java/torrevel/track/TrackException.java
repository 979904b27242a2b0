/*
 * Checked exception whose getMessage returns the message given to its constructor.
 */
package torrevel.track;

public class TrackException extends Exception {
	
	String message="";
	public TrackException(String message){
		super();
		this.message=message;
	}
	@Override
	public String getMessage(){
		return this.message;
	}
	
}
