/**
 * Declares no constants or methods, so implementing it adds nothing.
 */
public interface TrackConstants {
}
