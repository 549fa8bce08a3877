/*
 * Top-level name for ServerInterface.RequestDataSource that adds no methods.
 */
package by.pellevan.med.network;

public interface RequestDataSource extends ServerInterface.RequestDataSource {
}
