package callbacks;

/**
 * Marks a class that takes an activity result.
 */
public interface ResultConsumer {
}
