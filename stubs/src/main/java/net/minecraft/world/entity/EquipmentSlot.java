// Stand-in for Minecraft's EquipmentSlot (host): where an item is worn or held.
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD }
