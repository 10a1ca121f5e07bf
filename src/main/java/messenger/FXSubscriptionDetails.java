/*
 * Declares an empty public class with no fields or methods.
 */
package messenger;

public class FXSubscriptionDetails {

}
