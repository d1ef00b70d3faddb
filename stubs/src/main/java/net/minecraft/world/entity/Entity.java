// Stand-in for Minecraft's Entity (host): id, uuid, level, position, old positions, rotation, motion, box,
// synched data, passengers and vehicle, removal, and saving to NBT through the overridable hooks.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Nameable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

public abstract class Entity implements Nameable, EntityAccess {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final EntityType<?> type;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private EntityDimensions dimensions;
    private AABB bb;
    private boolean onGround;
    private boolean invisible;
    private boolean noGravity;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private RemovalReason removalReason;

    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public float f_19859_;
    public float f_19860_;
    public int f_19797_;
    public boolean f_19794_;
    public float f_19789_;
    /** Mojang names of the old position, rotation and tick fields, as some files use them; the host keeps
     * them equal to the SRG-named fields it writes. */
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    /** Mojang name of f_19794_ (noPhysics), as some files set it. */
    public boolean noPhysics;
    private boolean silent;
    private CompoundTag persistentData;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.bb = dimensions.m_20393_(position);
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    @Override
    public int m_19879_() {
        return id;
    }

    /** setId */
    public void m_20234_(int id) {
        this.id = id;
    }

    @Override
    public UUID m_20148_() {
        return uuid;
    }

    /** setUUID */
    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public Level m_9236_() {
        return level;
    }

    /** Host side: the level the entity was added to. */
    public void setLevel(Level level) {
        this.level = level;
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    @Override
    public Component m_7755_() {
        // Literal text of the type's toString; Minecraft gives the custom name if one is set, else
        // the type's translatable description.
        return Component.m_237113_(type.toString());
    }

    @Override
    public Component m_5446_() {
        // Same as the name here; Minecraft's display name adds team formatting, a hover event with
        // the entity's details and the UUID as insertion.
        return m_7755_();
    }

    /** defineSynchedData */
    protected abstract void m_8097_();

    /** onSyncedDataUpdated: a synched value came from the server */
    public void m_7350_(EntityDataAccessor<?> key) {
    }

    /** readAdditionalSaveData */
    protected abstract void m_7378_(CompoundTag tag);

    /** addAdditionalSaveData */
    protected abstract void m_7380_(CompoundTag tag);

    /** getAddEntityPacket: the stand-in sends no spawn packets. */
    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    /** getEntityData */
    public SynchedEntityData m_20088_() {
        return f_19804_;
    }

    /** tick: the host has already stored the old position and counted the tick. */
    public void m_8119_() {
        // Only copies the current rotation into the old rotation fields; Minecraft's tick runs
        // baseTick, which handles fire, fluids, portals and more.
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    /** Host side: what the level does before each tick (setOldPosAndRot, tickCount). */
    public void setOldPosAndRot() {
        f_19854_ = f_19790_ = xo = xOld = position.f_82479_;
        f_19855_ = f_19791_ = yo = yOld = position.f_82480_;
        f_19856_ = f_19792_ = zo = zOld = position.f_82481_;
        f_19859_ = yRotO = yRot;
        f_19860_ = xRotO = xRot;
    }

    /** Host side: counts one tick (tickCount, both names). */
    public void countTick() {
        tickCount = ++f_19797_;
    }

    /** Forge's getPersistentData: free-form data that is kept with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    /** getBlockX */
    public int m_146903_() {
        return Mth.m_14107_(position.f_82479_);
    }

    /** getBlockZ */
    public int m_146907_() {
        return Mth.m_14107_(position.f_82481_);
    }

    @Override
    public BlockPos m_20183_() {
        return BlockPos.m_274446_(position);
    }

    /** chunkPosition */
    public ChunkPos m_146902_() {
        return new ChunkPos(m_146903_() >> 4, m_146907_() >> 4);
    }

    /** setPos(x, y, z): moves the entity and its box. */
    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = dimensions.m_20393_(position);
    }

    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** getPosition(partialTick): between the old and the current position. */
    public Vec3 m_20318_(float partialTick) {
        return new Vec3(Mth.m_14139_(partialTick, f_19854_, position.f_82479_),
                Mth.m_14139_(partialTick, f_19855_, position.f_82480_), Mth.m_14139_(partialTick, f_19856_, position.f_82481_));
    }

    /** getEyePosition */
    public Vec3 m_146892_() {
        return position.m_82520_(0.0D, m_20192_(), 0.0D);
    }

    /** getEyeHeight: 85% of the box height, as the host's default. */
    public float m_20192_() {
        return dimensions.f_20378_ * 0.85F;
    }

    /** lerpTo: the stand-in moves at once. */
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_19915_(yaw, pitch);
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yaw) {
        if (Float.isFinite(yaw)) {
            yRot = yaw;
        }
    }

    public void m_146926_(float pitch) {
        if (Float.isFinite(pitch)) {
            xRot = pitch;
        }
    }

    /** setRot(yaw, pitch) */
    protected void m_19915_(float yaw, float pitch) {
        m_146922_(yaw % 360.0F);
        m_146926_(pitch % 360.0F);
    }

    /** getViewYRot */
    public float m_5675_(float partialTick) {
        return partialTick == 1.0F ? yRot : Mth.m_14179_(partialTick, f_19859_, yRot);
    }

    /** setYHeadRot: entities without a head ignore it. */
    public void m_5616_(float yaw) {
    }

    /** getLookAngle */
    public Vec3 m_20154_() {
        return viewVector(xRot, yRot);
    }

    private static Vec3 viewVector(float pitch, float yaw) {
        float p = pitch * ((float) Math.PI / 180F), y = -yaw * ((float) Math.PI / 180F);
        float cy = Mth.m_14089_(y), sy = Mth.m_14031_(y), cp = Mth.m_14089_(p), sp = Mth.m_14031_(p);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    /** pick: the block the entity looks at within the distance. */
    public HitResult m_19907_(double distance, float partialTick, boolean fluids) {
        Vec3 eye = m_20318_(partialTick).m_82520_(0.0D, m_20192_(), 0.0D);
        float pitch = partialTick == 1.0F ? xRot : Mth.m_14179_(partialTick, f_19860_, xRot);
        Vec3 end = eye.m_82549_(viewVector(pitch, m_5675_(partialTick)).m_82490_(distance));
        return level.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    /** getDimensions */
    public EntityDimensions m_6972_(Pose pose) {
        return type.m_20680_();
    }

    public float m_20205_() {
        return dimensions.f_20377_;
    }

    public float m_20206_() {
        return dimensions.f_20378_;
    }

    @Override
    public AABB m_20191_() {
        return bb;
    }

    public void m_20011_(AABB box) {
        bb = box;
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    public boolean m_20145_() {
        return invisible;
    }

    /** isNoGravity */
    public boolean m_20068_() {
        return noGravity;
    }

    /** setNoGravity */
    public void m_20242_(boolean value) {
        noGravity = value;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6087_() {
        return false;
    }

    /** isPushable */
    public boolean m_6094_() {
        return false;
    }

    public boolean m_6000_(double x, double y, double z) {
        // Always true here; Minecraft's shouldRender compares the squared distance with a range
        // taken from the box size and a view scale.
        return true;
    }

    public boolean m_6459_(ServerPlayer player) {
        return true;
    }

    /** getTeam: the stand-in has no scoreboard. */
    public Team m_5647_() {
        return null;
    }

    /** hurt: plain entities take no damage. */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /** spawnAtLocation: drops the stack as an item entity at this entity's feet. */
    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || level == null || level.f_46443_) {
            return null;
        }
        // Unlike Minecraft, this sets no default pickup delay on the new item, and Forge's capture
        // of drops is skipped.
        ItemEntity item = new ItemEntity(level, position.f_82479_, position.f_82480_, position.f_82481_, stack.m_41777_());
        level.m_7967_(item);
        return item;
    }

    public double m_20275_(double x, double y, double z) {
        return position.m_82531_(x, y, z);
    }

    public double m_20238_(Vec3 pos) {
        return position.m_82557_(pos);
    }

    public double m_20280_(Entity other) {
        return position.m_82557_(other.position);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    /** Host side: mounts this entity on a vehicle. */
    public boolean startRiding(Entity newVehicle) {
        // Only self and null are refused; Minecraft also refuses the current vehicle, a vehicle
        // that rides this entity, and rides that canRide or canAddPassenger reject.
        if (newVehicle == this || newVehicle == null) {
            return false;
        }
        // As Forge: EntityMountEvent (mounting) may cancel the ride.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityMountEvent(this, newVehicle, level, true))) {
            return false;
        }
        m_8127_();
        vehicle = newVehicle;
        newVehicle.passengers.add(this);
        return true;
    }

    /** stopRiding */
    public void m_8127_() {
        // As Forge: EntityMountEvent (dismounting) is posted while still riding and may cancel it.
        if (vehicle != null && !net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityMountEvent(this, vehicle, level, false))) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public Entity m_20202_() {
        return vehicle;
    }

    /** Host side, positionRider: a passenger sits at three quarters of this entity's height, as vanilla's
     * riding offset puts it. */
    public void positionRider(Entity passenger) {
        if (passengers.contains(passenger)) {
            passenger.m_6034_(position.f_82479_, position.f_82480_ + dimensions.f_20378_ * 0.75D, position.f_82481_);
        }
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    /** getPassengers */
    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    /** getIndirectPassengers: passengers, their passengers, and so on. */
    public Iterable<Entity> m_146897_() {
        List<Entity> out = new ArrayList<>();
        for (Entity passenger : passengers) {
            out.add(passenger);
            passenger.m_146897_().forEach(out::add);
        }
        return out;
    }

    /** getRootVehicle */
    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public boolean m_6084_() {
        return !m_213877_();
    }

    /** getRemovalReason */
    public RemovalReason m_146911_() {
        return removalReason;
    }

    /** discard */
    public void m_146870_() {
        m_142467_(RemovalReason.DISCARDED);
    }

    /** setRemoved: leaves vehicle and passengers, and the level drops it. */
    @Override
    public void m_142467_(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        new ArrayList<>(passengers).forEach(Entity::m_8127_);
        // Leaves its vehicle for every reason; Minecraft stops riding only when the reason
        // destroys the entity (KILLED or DISCARDED), so an unloaded entity keeps its vehicle
        // there.
        m_8127_();
        if (level != null) {
            level.removeEntity(this);
        }
    }

    /** saveWithoutId: position, motion, rotation, flags and UUID, then the additional data. */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Writes fewer keys than Minecraft: no Air, Fire, Silent, CustomName, Tags or passengers,
        // and Forge's persistent data is not saved under ForgeData.
        tag.m_128365_("Pos", doubles(position.f_82479_, position.f_82480_, position.f_82481_));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        ListTag rotation = new ListTag();
        rotation.add(floatTag(yRot));
        rotation.add(floatTag(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128379_("OnGround", onGround);
        tag.m_128362_("UUID", uuid);
        if (invisible) {
            tag.m_128379_("Invisible", true);
        }
        if (noGravity) {
            tag.m_128379_("NoGravity", true);
        }
        m_7380_(tag);
        return tag;
    }

    /** load: the reverse of saveWithoutId. */
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.m_128437_("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.m_128437_("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) {
            m_20334_(number(motion, 0), number(motion, 1), number(motion, 2));
        }
        if (pos.size() == 3) {
            m_6034_(number(pos, 0), number(pos, 1), number(pos, 2));
            setOldPosAndRot();
        }
        if (rotation.size() == 2) {
            m_146922_((float) number(rotation, 0));
            m_146926_((float) number(rotation, 1));
            f_19859_ = yRot;
            f_19860_ = xRot;
        }
        f_19789_ = tag.m_128457_("FallDistance");
        onGround = tag.m_128471_("OnGround");
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        invisible = tag.m_128471_("Invisible");
        noGravity = tag.m_128471_("NoGravity");
        m_7378_(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) {
            CompoundTag holder = new CompoundTag();
            holder.m_128347_("v", v);
            list.add(holder.m_128423_("v"));
        }
        return list;
    }

    private static Tag floatTag(float v) {
        CompoundTag holder = new CompoundTag();
        holder.m_128350_("v", v);
        return holder.m_128423_("v");
    }

    private static double number(ListTag list, int index) {
        CompoundTag holder = new CompoundTag();
        holder.m_128365_("v", list.get(index));
        return holder.m_128459_("v");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + position.f_82479_
                + ", y=" + position.f_82480_ + ", z=" + position.f_82481_ + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }
    }

    /** Mojang names, as some files call them. */
    public UUID getUUID() {
        return m_20148_();
    }

    public int getId() {
        return m_19879_();
    }

    public Level level() {
        return m_9236_();
    }

    public boolean isAlive() {
        return m_6084_();
    }

    public Vec3 position() {
        return m_20182_();
    }

    public Vec3 getPosition(float partialTick) {
        return m_20318_(partialTick);
    }

    public AABB getBoundingBox() {
        return m_20191_();
    }

    public void setPos(Vec3 pos) {
        m_146884_(pos);
    }

    public void setYRot(float yaw) {
        m_146922_(yaw);
    }

    public void setXRot(float pitch) {
        m_146926_(pitch);
    }

    public void setDeltaMovement(Vec3 motion) {
        m_20256_(motion);
    }

    public void setUUID(UUID uuid) {
        m_20084_(uuid);
    }

    public void setId(int id) {
        m_20234_(id);
    }

    public void setNoGravity(boolean value) {
        m_20242_(value);
    }

    /** setSilent: the entity makes no sounds. */
    public void setSilent(boolean value) {
        // Kept only in this field; Minecraft keeps silence in the synched entity data and saves it
        // under Silent.
        silent = value;
    }
}
