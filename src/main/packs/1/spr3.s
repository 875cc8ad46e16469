k3
