// Stand-in for KubeJS's script event: what a handler gets where its event carries nothing the Studio's scripts call.
package dev.latvian.mods.kubejs.event;

public class KubeEvent {
}
