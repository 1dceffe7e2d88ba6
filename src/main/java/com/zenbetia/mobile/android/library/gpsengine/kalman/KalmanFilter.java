package com.zenbetia.mobile.android.library.gpsengine.kalman;

/**
 * Kalman Filter for GPS distance smoothing.
 * 
 * State vector: [distance, velocity]
 * 
 * Motion Model (Constant Velocity):
 *   distance[k] = distance[k-1] + velocity[k-1] * dt  +  0.5 * a * dt²
 *   velocity[k] = velocity[k-1]                       +  a * dt
 * 
 * where a = acceleration (noise/system disturbance)
 * 
 * Note: dt is assumed constant = 1.0
 */
public final class KalmanFilter {
  
  // State vector
  private double distance;
  private double velocity;
  
  // Error covariance matrix
  private double p00, p01;
  private double p10, p11;
  
  // Constants (dt fixed at 1.0)
  private final double dt;
  private final double dtSquared;
  private final double halfDtSquared;
  private final double halfDtCubed;
  private final double quarterDtFourth;
  
  // Process noise covariance
  private final double processNoisePosPos;
  private final double processNoisePosVel;
  private final double processNoiseVelPos;
  private final double processNoiseVelVel;
  
  /**
   * The noise is squared, so its sign is ignored. For processAccelNoise 2, q = 4 and Q = [1, 2; 2,
   * 4], which is also the starting covariance.
   */
  public KalmanFilter(double processAccelNoise) {
    // dt is fixed at 1.0
    dt = 1.0;
    dtSquared = dt * dt;
    halfDtSquared = 0.5 * dtSquared;
    halfDtCubed = 0.5 * dtSquared * dt;
    quarterDtFourth = 0.25 * dtSquared * dtSquared;
    
    // Process noise covariance matrix Q
    final double q = processAccelNoise * processAccelNoise;
    processNoisePosPos = q * quarterDtFourth;  // σ²_v * dt⁴/4
    processNoisePosVel = q * halfDtCubed;      // σ²_v * dt³/2
    processNoiseVelPos = processNoisePosVel;   // Q is symmetric
    processNoiseVelVel = q * dtSquared;        // σ²_v * dt²
    
    // Initialize covariance
    p00 = processNoisePosPos;
    p01 = processNoisePosVel;
    p10 = processNoiseVelPos;
    p11 = processNoiseVelVel;
  }
  
  /**
   * Velocity is zeroed, and the covariance takes Q's shape with initialError as the noise. For
   * initialError 2, p00 = 1, p01 = p10 = 2 and p11 = 4.
   */
  public void reset(double initialDistance, double initialError) {
    distance = initialDistance;
    velocity = 0.0;
    p00 = initialError * initialError * quarterDtFourth;
    p01 = initialError * initialError * halfDtCubed;
    p10 = p01;
    p11 = initialError * initialError * dtSquared;
  }
  
  /**
   * Noise variance is the square, so the sign of gpsAccuracy does not matter. With p00 = 4 and
   * accuracy 2, s = 8 and k0 = 0.5, so distance moves halfway to the measurement.
   */
  public void update(double measuredDistance, double gpsAccuracy) {
    final double r = gpsAccuracy * gpsAccuracy; // Measurement noise variance
    
    // Innovation: difference between measurement and predicted distance
    final double innovation = measuredDistance - distance;
    
    // S = P[0][0] + r (innovation covariance)
    final double s = p00 + r;
    
    // K = P * Hᵀ * S⁻¹ = [p00/S; p10/S]
    final double invS = 1.0 / s;
    // If both p00 and gpsAccuracy are zero, s is zero and the gains become NaN or infinite.
    final double k0 = p00 * invS;
    final double k1 = p10 * invS;
    
    // Update state: x = x + K * innovation
    distance += k0 * innovation;
    velocity += k1 * innovation;
    
    // Update covariance: P = P - K * H * P = P - K * P[0][j]
    final double oldP00 = p00;
    final double oldP01 = p01;
    final double oldP10 = p10;
    final double oldP11 = p11;
    
    // The copies above matter because p10 reads the pre-update p00 and p11 the pre-update p01.
    p00 = oldP00 - k0 * oldP00;
    p01 = oldP01 - k0 * oldP01;
    p10 = oldP10 - k1 * oldP00;
    p11 = oldP11 - k1 * oldP01;
  }
  
  public void predict() {
    // Prediction step (time update)
    // x_new = x_old + v_old * dt + 0.5 * a * dt² (a = 0, no control input)
    
    // State prediction
    distance += velocity * dt + 0.0 * halfDtSquared;
    velocity += 0.0 * dt;
    
    // Covariance prediction: P = F * P * Fᵀ + Q
    
    // F = [1, dt]
    //     [0,  1]
    
    final double oldP00 = p00;
    final double oldP01 = p01;
    final double oldP10 = p10;
    final double oldP11 = p11;
    
    // Multiplying P by F first lets new00 expand to p00 + dt(p01 + p10) + dt² p11.
    final double fp01 = oldP01 + dt * oldP11;
    final double fp10 = oldP10;
    final double fp11 = oldP11;
    
    // F * P * Fᵀ, expanded element by element
    final double new00 = oldP00 + dt * (fp10 + fp01);
    final double new01 = fp01;
    final double new10 = fp10 + dt * fp11;
    final double new11 = fp11;
    
    // Add process noise: P = P + Q
    p00 = new00 + processNoisePosPos;
    p01 = new01 + processNoisePosVel;
    p10 = new10 + processNoiseVelPos;
    p11 = new11 + processNoiseVelVel;
  }
  
  public double getDistance() {
    return distance;
  }
  
  /**
   * Get the uncertainty (standard deviation) derived from the velocity covariance.
   * 
   * @return sqrt(p11 / dt²)
   */
  public double getUncertainty() {
    return Math.sqrt(p11 / dtSquared);
  }
}
