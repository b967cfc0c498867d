/**
 * Declares no methods, so implementing it adds no behaviour to a class.
 */
public interface Screen {
}
