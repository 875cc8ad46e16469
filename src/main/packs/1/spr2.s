k2
