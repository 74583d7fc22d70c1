// Stand-in for the platform (kd.bos): anything that carries metadata has a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
