k1
