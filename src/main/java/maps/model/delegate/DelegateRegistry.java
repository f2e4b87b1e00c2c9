/*
 * Declares no members; DelegateStub holds a static field of this type.
 */
package maps.model.delegate;

public interface DelegateRegistry {

}
