package app.walks;

/**
 * Listener type that LibraryActivity keeps in its walkClickListener field. Nothing in the app calls
 * it, so it declares no methods.
 */
public interface WalkClickListener {
}
