// Stand-in of the platform's cache HA policy: carries no behaviour in the in-memory cache.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
