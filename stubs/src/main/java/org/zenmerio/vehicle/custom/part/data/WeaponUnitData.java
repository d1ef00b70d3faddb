// Stand-in for the vehicle mod's WeaponUnitData (ywzj_vehicle): the parsed description of a weapon station.
package org.zenmerio.vehicle.custom.part.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.vehicle.pojo.Bolt;
import org.zenmerio.vehicle.vehicle.pojo.WeaponInfo;

public class WeaponUnitData extends WeaponUnitPojo {
    public List<WeaponInfo> weapons = new ArrayList<>();
    public List<Bolt> bolts = new ArrayList<>();
    public RotInfo rotInfo = new RotInfo();
    public Vec3 opticalSightOffset;
    public Vec3 operatorViewOffset;
    public float zoomMin = 1.0F;
    public float zoomMax = 1.0F;

    public List<WeaponInfo> getWeapons() { return weapons; }
    public List<Bolt> getBolts() { return bolts; }
    public RotInfo getRotInfo() { return rotInfo; }
    public Vec3 getOpticalSightOffset() { return opticalSightOffset; }
    public Vec3 getOperatorViewOffset() { return operatorViewOffset; }
    public float getZoomMin() { return zoomMin; }
    public float getZoomMax() { return zoomMax; }

    public static class RotInfo {
        public float yRotSpeed;
    }

    public enum FiringMode { RIPPLE, SALVO, FULL_SALVO }

    public enum FireControlSensorType { CCIP, EO, RF }

    public enum OpticalSightType { NONE, OPERATOR }
}
