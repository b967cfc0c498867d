/* Stand-in for JSR-120 WMA (javax.wireless.messaging), which MicroEmulator 2.0.4 lacks: only the members the game calls. */
package javax.wireless.messaging;

public interface Message {

	String getAddress();

	void setAddress(String address);
}
