/*
 * Adds level-crossing and barrier checks to the TagResolver contract.
 */
package de.cm.osm2po.converter;

public interface NodeTagResolver extends TagResolver {

        boolean isLevelCrossing();

        boolean isBarrier();


}
