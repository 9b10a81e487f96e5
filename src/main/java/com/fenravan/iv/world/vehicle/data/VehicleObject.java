package com.fenravan.iv.world.vehicle.data;

import org.joml.Vector3d;

/**
 * Clase abstracta que define el comportamiento de un vehiculo
 * Esta clase NO contiene datos del vehiculo, solo define que DEBE HACER
 * 
 * Usa un contenedor VehicleData para almacenar todos los datos
 * 
 * Las subclases implementan el comportamiento especifico.
 */
public abstract class VehicleObject {
    
    /**
     * Contenedor de datos del vehiculo
     * Accessible por medio de getData()
     * Esta separacion permite cargar/descargar datos independientemente
     * del objeto comportamiento
     */
    protected final VehicleData data;
    
    /**
     * Timestamp de la ultima actualizacion
     */
    protected long lastUpdateTime;
    
    /**
     * Indicador de si el vehiculo sigue activo
     */
    protected boolean isActive;
    
    /**
     * Constructor
     * 
     * @param data El contenedor de datos del vehiculo
     */
    public VehicleObject(VehicleData data) {
        this.data = data;
        // Vehicles start active, and lastUpdateTime starts at construction time in wall-clock
        // milliseconds.
        this.lastUpdateTime = System.currentTimeMillis();
        this.isActive = true;
    }
    
    // ==================== CICLO DE VIDA ====================
    
    /**
     * Llamado cuando el vehiculo se carga (chunks cargados)
     * Las subclases pueden usarlo para inicializar recursos adicionales
     */
    public abstract void onLoad();
    
    /**
     * Llamado cuando el vehiculo se descarga (chunks descargados)
     * Las subclases pueden usarlo para liberar recursos adicionales
     */
    public abstract void onUnload();
    
    /**
     * Actualiza la logica del vehiculo cada tick
     * Aqui va la logica principal del vehiculo
     */
    public abstract void tick();
    
    /**
     * Actualiza las fisicas del vehiculo
     * 
     * @param deltaTime Tiempo transcurrido desde la ultima actualizacion
     */
    public abstract void updatePhysics(float deltaTime);
    
    // ==================== UTILIDADES ====================
    
    /**
     * Obtiene el numero de ticks desde que se creo el vehiculo
     */
    public long getTicksSinceCreation() {
        // Ticks are derived from wall-clock time at 50 ms each. For example, 1000 ms gives 20
        // ticks. Server lag or pauses are not accounted for.
        long elapsedMs = System.currentTimeMillis() - data.getCreatedTime();
        return elapsedMs / 50; // Asumiendo 50ms por tick
    }
    
    /**
     * Obtiene el contenedor de datos
     * Las subclases pueden usarlo para leer/manipular datos
     */
    public VehicleData getData() {
        return data;
    }
    
    /**
     * Obtiene si el vehiculo sigue activo
     */
    public boolean isActive() {
        return isActive;
    }
    
    /**
     * Marca el vehiculo como activo o inactivo
     */
    public void setActive(boolean active) {
        this.isActive = active;
    }
    
    /**
     * Obtiene la posicion actual en el mundo
     * Delegado al VehicleData
     */
    public Vector3d getWorldPosition() {
        // These accessors return whatever the transform returns. Whether changing the returned
        // vector affects the vehicle depends on VehicleTransform.
        return data.getTransform().getPosition();
    }
    
    public void setWorldPosition(Vector3d pos) {
        data.getTransform().setPosition(pos);
    }
    public Vector3d getWorldVelocity() {
        return data.getTransform().getVelocity();
    }

    public void setWorldVelocity(Vector3d vel) {
        data.getTransform().setVelocity(vel);
    }

    public Vector3d getWorldRotation() {
        return data.getTransform().getEulerAngles();
    }

    public void setWorldRotation(Vector3d rot) {
        data.getTransform().setRotationFromEuler(rot);
    }

    public Vector3d getAngularVelocity() {
        return data.getTransform().getAngularVelocity();
    }

    public void setAngularVelocity(Vector3d angVel) {
        data.getTransform().setAngularVelocity(angVel);
    }
    
    /**
     * Obtiene el nombre del vehiculo
     * Delegado al VehicleData
     */
    public String getName() {
        return data.getName();
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
            "vehicle=" + data.getName() +
            ", active=" + isActive +
            ", pos=" + data.getTransform().getPosition() +
            '}';
    }
}
